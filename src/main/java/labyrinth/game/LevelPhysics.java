/*
 * Simulates a ball rolling on a tilted board. update() adds tilt-driven velocity on each call,
 * pushes the ball out of rectangular walls and pulls it toward nearby holes. It then returns the
 * index of the hole that captured it, notifying the listener of hits, roll speed and wrong holes
 * and optionally vibrating. loadLevel reads a level's text description from the zip level pack
 * into walls, holes, the start position, physics factors and a time limit, and reset puts the ball
 * back at the start. Scratch vectors kept in fields let update run without allocating.
 */
package labyrinth.game;

import android.content.Context;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import labyrinth.sensor.TiltSensor;
import labyrinth.game.listener.GameEventListener;

public final class LevelPhysics {
	
	/**
	 * Fixed capacity of 100; only the first wallCount and holeCount entries are valid, and
	 * loadLevel skips extra entries.
	 */
	protected Wall[] walls = new Wall[100];
	protected Hole[] holes = new Hole[100];
	protected Ball ball;
	
	// Index of the hole that completes this level
	protected int endHoleIndex;
	
	/**
	 * Defaults to 280, 430 on each loadLevel unless the level gives a startPos line.
	 */
	private Vector2 startPosition = new Vector2();
	
	protected int wallCount;
	protected int holeCount;
	protected int levelIndex;
	protected boolean levelFinished;

	protected long startTime;
	protected long elapsedTime;
	protected int ballHitCount;
	
	private boolean paused = false;
	
	private TiltSensor tiltSensor;
	/**
	 * Added to the raw sensor readings before scaling, shifting what counts as level.
	 */
	private float tiltOffsetX;
	private float tiltOffsetY;

	// Factor for how much energy is lost in wall collisions
	private float bounceFactor;
	// Friction factor, how much of the sliding speed that is left after hitting a wall
	private float frictionFactor;
	// Speed that ball is currently moving at
	private float velocityX;
	private float velocityY;
	private Context context;
	// The time in milliseconds which the level should be completed in
	private int timeLimit;
	
	/**
	 * This call's tilt contribution; hit strength subtracts it so the push from tilt alone does
	 * not count as impact speed.
	 */
	private float tiltVelocityX;
	private float tiltVelocityY;
	
	private boolean vibrationEnabled;
	private Vibrator vibrator;
	public GameEventListener listener;
	
	public LevelPhysics(Context context, GameEventListener listener){
		ball = new Ball(context, this);
		
		// Counts consecutive updates with the ball within 7 units of a hole centre.
		holeContactFrames = 0;
		
		this.context = context;
		tiltSensor = TiltSensor.getInstance(context);
		tiltOffsetX = 0;
		tiltOffsetY = 0;
		
		this.listener = listener;
	}

	private boolean firstFrame = true;
	
	private Vector2 correction = new Vector2();
	
	// Resolves the collision of the ball with a wall. Returns 0 for no collision,
	// 1 for a corner collision resolved here and 2 for a collision with a
	// straight side, which the caller resolves
	private int resolveCollision(float xCorrection, float yCorrection, Vector2 offset, float xFactor, float yFactor){
		// xFactor and yFactor mirror each corner into the top-right case, so overlaps and offsets
		// arrive positive when the ball overlaps. Example: radius 13 and offset (6, 8) give len 10
		// and correctionLen 1.3, moving the ball by (1.8, 2.4), which is 3 units outward. Hit
		// strength 0.6 * (|vx| + |vy|) / 2 with vx 2 and vy 1 is 0.9, giving a 2 ms vibration and
		// a sound level of 2.0.
		int collision = 2;

		// A non-positive overlap on either axis means the ball's bounding box does not reach the
		// wall.
		if(xCorrection <= 0 || yCorrection <= 0){
			collision = 0;
		}
		else if(xCorrection <= ball.radius && yCorrection <= ball.radius){
			float len = (float) Math.sqrt(offset.x*offset.x + offset.y*offset.y);
			
			// Ball does not reach the corner
			if(len >= ball.radius){
				collision = 0;
			}
			else{
				float correctionLen = ball.radius / len;

				// Calculate ball velocity strength
				float velocity = 0.6f * (Math.abs(velocityX) + Math.abs(velocityY)) / 2f;
				if(velocity > 0.5f){
					// Set vibration on hit
					vibrate((long)((velocity - 0.5f) * 5));
					// Play sound on hit
					listener.playHitSound((velocity - 0.5f) * 5);
				}
				
				// Translate ball out of wall
				correction.x = correctionLen * offset.x - offset.x;
				correction.y = correctionLen * offset.y - offset.y;
				ball.position.x += correction.x * xFactor;
				ball.position.y += correction.y * yFactor;

				// Split velocity into wall-tangent and normal components
				// First get the component normal to the wall
				float dotProduct = velocityX * xFactor * offset.x + velocityY * yFactor * offset.y;
				normalVelocity.x = dotProduct / (offset.x * offset.x + offset.y * offset.y) * offset.x;
				normalVelocity.y = dotProduct / (offset.x * offset.x + offset.y * offset.y) * offset.y;
				
				// The tangent is the offset rotated by 90 degrees.
				float tx = -offset.y;
				float ty = offset.x;
				// Then get the component tangent to the wall
				dotProduct = velocityX * xFactor * tx + velocityY * yFactor * ty;
				tangentVelocity.x = dotProduct / (tx * tx + ty * ty) * tx;
				tangentVelocity.y = dotProduct / (tx * tx + ty * ty) * ty;
				
				// Multiply components by friction and bounce factors and add them together
				velocityX = (tangentVelocity.x * frictionFactor - normalVelocity.x * bounceFactor) * xFactor;
				velocityY = (tangentVelocity.y * frictionFactor - normalVelocity.y * bounceFactor) * yFactor;
				collision = 1;
			}
		}
		return collision;
	}
	
	/**
	 * Expects "x y" split at the first space; the second part keeps its leading space, which
	 * parseFloat trims. A line without a space makes substring throw, and a non-number makes
	 * parseFloat throw NumberFormatException.
	 */
	private static Vector2 parseVector(String string){
		string = string.trim();
		int splitIndex = string.indexOf(' ');
		Vector2 vector = new Vector2();
		vector.x = Float.parseFloat(string.substring(0, splitIndex));
		vector.y = Float.parseFloat(string.substring(splitIndex, string.length()));
		return vector;
	}
	
	/**
	 * A vibrator must have been set before vibration is enabled.
	 */
	private void vibrate(long duration){
		if(vibrationEnabled){
			// Hit vibrations last at most 14 ms
			vibrator.vibrate(duration > 14 ? 14 : duration);
		}
	}
	
	/**
	 * Returns the index of the hole that captured the ball, or -1; velocities are in board units
	 * per call.
	 */
	public final int update(float deltaTime){
		
		tiltVelocityX = 0;
		tiltVelocityY = 0;
		
		// Clamp a too large delta time
		if(deltaTime > 1f){
			// A delta above 1, for example after a stall, is replaced by 0.34 rather than by 1.
			deltaTime = 0.34f;
		}
		
		// Accelerate from the tilt of the device
		tiltVelocityX += deltaTime * (tiltSensor.getX() + tiltOffsetX) / 3.5f;
		tiltVelocityY += deltaTime * (tiltSensor.getY() + tiltOffsetY) / 3.5f;
		
		if(firstFrame == true){
			firstFrame = false;
		}
		
		// Slightly slow ball down over time
		velocityX *= 0.98f;
		velocityY *= 0.98f;
	
		// Accelerate the ball with gravity from tilting
		velocityX += tiltVelocityX;
		velocityY += tiltVelocityY;

		// Apply velocity
		if(ball.inHole == false){
			ball.position.x += velocityX;
			ball.position.y += velocityY;
		}
		// Leaving the area from -300 to 620 in x and -300 to 780 in y resets the ball without
		// clearing walls or holes.
		if(ball.position.x < -300 || ball.position.x > 620 ||
				ball.position.y < -300 || ball.position.y > 780){
			this.reset(false, false, 0);
		}
		
		// ballPos is the ball's own position, so corrections below move the ball directly.
		Vector2 ballPos = ball.position;
		for(int i = 0; i < wallCount; i++){
			Wall wall = walls[i];
			
			// Calculate which of the four corners the ball is
			// closest to, then use that wall to resolve collision
			if(ballPos.x >= wall.centre.x){
				if(ballPos.y >= wall.centre.y){
					float xCorrection = wall.topRight.x - (ballPos.x - ball.radius);
					float yCorrection = wall.topRight.y - (ballPos.y - ball.radius);
					
					wallOffset.x = ballPos.x - wall.topRight.x;
					wallOffset.y = ballPos.y - wall.topRight.y;
					
					if(resolveCollision(xCorrection, yCorrection, wallOffset, 1, 1) == 2){
						// The axis with the smaller overlap is the side hit. Example: xCorrection
						// 3 and yCorrection 20 push x out by 3, reverse vx scaled by bounceFactor
						// and scale vy by frictionFactor.
						if(xCorrection < yCorrection){
							if(Math.abs(velocityX - tiltVelocityX) > 0.5f){
								vibrate((long)((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5);
							}
							ballPos.x += xCorrection;
							velocityX *= -bounceFactor;
							velocityY *= frictionFactor;
						}
						else{
							if(Math.abs(velocityY - tiltVelocityY) > 0.5f){
								vibrate((long)((Math.abs(velocityY - tiltVelocityY)) * 5));
								listener.playHitSound(Math.abs(velocityY - tiltVelocityY) * 5);
							}
							ballPos.y += yCorrection;
							velocityY *= -bounceFactor;
							velocityX *= frictionFactor;
						}
					}
				}
				else{
					float xCorrection = wall.bottomRight.x - (ballPos.x - ball.radius);
					// Below the centre the y overlap is negated so that overlap is positive, and
					// the push subtracts it.
					float yCorrection = -wall.bottomRight.y + (ballPos.y + ball.radius);
					
					wallOffset.x = ballPos.x - wall.bottomRight.x;
					wallOffset.y = -ballPos.y + wall.bottomRight.y;
					
					if(resolveCollision(xCorrection, yCorrection, wallOffset, 1, -1) == 2){
						if(xCorrection < yCorrection){
							if(Math.abs(velocityX - tiltVelocityX) > 0.5f){
								vibrate((long) ((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5);
							}
							ballPos.x += xCorrection;
							velocityX *= -bounceFactor;
							velocityY *= frictionFactor;
						}
						else{
							if(Math.abs(velocityY - tiltVelocityY) > 0.5f){
								vibrate((long) ((Math.abs(velocityY - tiltVelocityY) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityY - tiltVelocityY) - 0.5f) * 5);
							}
							ballPos.y -= yCorrection;
							velocityY *= -bounceFactor;
							velocityX *= frictionFactor;
						}						
					}
				}
			}
			else{
				if(ballPos.y >= wall.centre.y){
					// Left of the centre the x overlap is negated likewise, and the push subtracts
					// it.
					float xCorrection = -wall.topLeft.x + (ballPos.x + ball.radius);
					float yCorrection = wall.topLeft.y - (ballPos.y - ball.radius);
					
					wallOffset.x = -ballPos.x + wall.topLeft.x;
					wallOffset.y = ballPos.y - wall.topLeft.y;
					
					if(resolveCollision(xCorrection, yCorrection, wallOffset, -1, 1) == 2){
						if(xCorrection < yCorrection){
							if(Math.abs(velocityX - tiltVelocityX) > 0.5f){
								vibrate((long)((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5);
							}
							ballPos.x -= xCorrection;
							velocityX *= -bounceFactor;
							velocityY *= frictionFactor;
						}
						else{
							if(Math.abs(velocityY - tiltVelocityY) > 0.5f){
								vibrate((long) ((Math.abs(velocityY - tiltVelocityY)) * 5));
								listener.playHitSound(Math.abs(velocityY - tiltVelocityY) * 5);
							}
							ballPos.y += yCorrection;
							velocityY *= -bounceFactor;
							velocityX *= frictionFactor;
						}
					}
				}
				else{
					float xCorrection = -wall.bottomLeft.x + (ballPos.x + ball.radius);
					float yCorrection = -wall.bottomLeft.y + (ballPos.y + ball.radius);
					
					wallOffset.x = -ballPos.x + wall.bottomLeft.x;
					wallOffset.y = -ballPos.y + wall.bottomLeft.y;
					
					if(resolveCollision(xCorrection, yCorrection, wallOffset, -1, -1) == 2){
						if(xCorrection < yCorrection){
							if(Math.abs(velocityX - tiltVelocityX) > 0.5f){
								vibrate((long) ((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityX - tiltVelocityX) - 0.5f) * 5);
							}
							ballPos.x -= xCorrection;
							velocityX *= -bounceFactor;
							velocityY *= frictionFactor;
						}
						else{
							if(Math.abs(velocityY - tiltVelocityY) > 0.5f){
								vibrate((long) ((Math.abs(velocityY - tiltVelocityY) - 0.5f) * 5));
								listener.playHitSound((Math.abs(velocityY - tiltVelocityY) - 0.5f) * 5);
							}
							ballPos.y -= yCorrection;
							velocityY *= -bounceFactor;
							velocityX *= frictionFactor;
						}						
					}					
				}
			}
		}

		int holeHit = -1;
		for(int i = 0; i < holeCount; i++){
			Hole hole = holes[i];
			float x = ballPos.x - hole.position.x;
			float y = ballPos.y - hole.position.y;
			float distance = (float) Math.sqrt(x*x + y*y);
			
			// Within 14 units the ball is pulled toward the centre, more strongly when closer. At
			// distance 10 the pull is (14 - 10) * 0.15 = 0.6 along the direction to the centre.
			if(distance <= 14f){
				float pullX = 0;
				float pullY = 0;
				// Skips the division when the ball sits exactly on the centre.
				if(distance > 0){
					pullX = x * ((14f - distance) * 0.15f) / distance;
					pullY = y * ((14f - distance) * 0.15f) / distance;
				}
				velocityX -= pullX;
				velocityY -= pullY;
				
				// Within 7 units the pull also moves the ball directly, and the contact counter
				// grows; between 7 and 14 it resets.
				if(distance <= 7f){
					ball.inHole = true;
					ballPos.x -= pullX;
					ballPos.y -= pullY;
					holeContactFrames++;
				}
				else{
					holeContactFrames = 0;
					ball.inHole = false;
				}
				// Capture happens within 2 units or after 8 consecutive updates within 7; the
				// first captured hole ends the scan.
				if(distance <= 2 || holeContactFrames >= 8){
					holeHit = i;
					ball.inHole = false;
					break;
				}
			}
		}
		if(holeHit != -1){
			// Only a wrong hole is reported here; the end hole's index is returned for the caller
			// to handle.
			if(holeHit != endHoleIndex){
				listener.onWrongHole();
			}
		}
		
		// No roll sound while the ball is not rolling or is in a hole
		float speed = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		if(ball.rolling == false || ball.inHole == true){
			speed = 0;
		}
		
		// Adjust ball roll sound
		listener.updateRollSound(speed * 0.100f, 1 + speed * 0.025f);
		
		return holeHit;
	}
	
	final void vibrateShort(){
		if(vibrationEnabled){
			// A fixed 16 ms pulse, independent of hit strength.
			vibrator.vibrate(16);
		}
	}
	
	/**
	 * Scratch vectors reused by every update and resolveCollision call.
	 */
	private int holeContactFrames;
	private Vector2 tangentVelocity = new Vector2();
	private Vector2 normalVelocity = new Vector2();
	private Vector2 wallOffset = new Vector2();

	// The renderers build the board's picture again while this is set
	boolean dirty = true;

	public final void setDirty(boolean dirty){
		this.dirty = dirty;
	}

	public final void setTiltOffset(float x, float y){
		tiltOffsetX = x;
		tiltOffsetY = y;
	}
	
	final void setElapsedTime(long elapsedTime){
		this.elapsedTime = elapsedTime;
	}
	
	public final void setVibrator(Vibrator vibrator){
		this.vibrator = vibrator;
	}

	public final void setVibrationEnabled(boolean enabled){
		vibrationEnabled = enabled;
	}

	/**
	 * Clears all motion, puts the ball at the level's start with radius 13, then passes the flags,
	 * startTime and sideMask on to the ball.
	 */
	public final void reset(boolean cleanWalls, boolean cleanHoles, int sideMask){
		velocityX = 0;
		velocityY = 0;
		tiltVelocityX = 0;
		tiltVelocityY = 0;
		ball.position.x = startPosition.x;
		ball.position.y = startPosition.y;
		ball.radius = 13f;
		ball.inHole = false;
		ball.reset(cleanWalls, cleanHoles, startTime, sideMask);
	}
	
	public final void setPaused(boolean paused){
		this.paused = paused;
	}
	
	public final boolean isPaused(){
		return paused;
	}
	
	/**
	 * Reads entry "level<N>.txt" from the current pack. Defaults and listener.onLevelLoading are
	 * applied before parsing, so a pack that cannot be opened leaves an empty level and returns
	 * false.
	 */
	final boolean loadLevel(int level){
		levelFinished = false;
		
		BufferedReader stream = null;
		ZipFile levelpack = null;
		try{
			// If opening the pack fails, stream stays null and the level is left empty below.
			levelpack = new ZipFile(context.getFileStreamPath(LevelPack.getFileName()));
			ZipEntry entry = levelpack.getEntry("level" + level + ".txt");
			stream = new BufferedReader(new InputStreamReader(levelpack.getInputStream(entry)));				
		}
		catch (FileNotFoundException fnf) {		
		} catch (IOException e) {
		}
		
		startPosition.x = 280f;
		startPosition.y = 430f;
		
		bounceFactor = 1;
		frictionFactor = 1;
		endHoleIndex = -1;
		
		wallCount = 0;
		holeCount = 0;
		
		elapsedTime = startTime;
		levelFinished = false;

		timeLimit = -1;

		listener.onLevelLoading();

		if(stream == null){
			return false;
		}
		try {
			String s = stream.readLine();
			String string;
			
			while(s != null){
				
				// Each keyword line is followed by its data lines, read with further readLine
				// calls.
				if(s.compareTo("factorBounce") == 0){
					bounceFactor = Float.parseFloat(stream.readLine());
				}
				else if(s.compareTo("factorFriction") == 0){
					frictionFactor = Float.parseFloat(stream.readLine());
				}
				else if(s.startsWith("bx")){
					if(wallCount < walls.length){
						Vector2 p0 = parseVector(stream.readLine());
						Vector2 p1 = parseVector(stream.readLine());
						Vector2 p2 = parseVector(stream.readLine());
						Vector2 p3 = parseVector(stream.readLine());
						// The third and fourth corner lines are passed to Wall in swapped order.
						walls[wallCount] = new Wall(context, p0, p1, p3, p2);
						wallCount++;
					}
				}
				else if(s.compareTo("startPos") == 0){
					string = stream.readLine();
					int splitIndex = string.indexOf(' ');
					startPosition.x = Float.parseFloat(string.substring(0, splitIndex));
					startPosition.y = Float.parseFloat(string.substring(splitIndex, string.length()));
				}
				else if(s.compareTo("h_end") == 0){
					if(holeCount < holes.length){
						Vector2 v = parseVector(stream.readLine());
						holes[holeCount] = new Hole(context, v, s);
						endHoleIndex = holeCount;
						holeCount++;
					}
				}
				else if(s.startsWith("h_")){
					if(holeCount < holes.length){
						Vector2 v = parseVector(stream.readLine());
						holes[holeCount] = new Hole(context, v, s);
						holeCount++;
					}
				}
				else if(s.compareTo("timeLimit") == 0){
					// Given in seconds and truncated, then stored in milliseconds: "45.5" becomes
					// 45000. The value stays -1 when the line is absent.
					timeLimit = (int) Float.parseFloat(stream.readLine());
					timeLimit *= 1000;
				}
				else if(s.compareTo("end") == 0){
					// Parsing stops at "end"; unrecognised lines are skipped.
					break;
				}
				s = stream.readLine();
			}
			
			// The streams are closed only when parsing finishes without an IOException.
			stream.close();
			levelpack.close();
			
			// The result is false when the level could not be read.
			return true;
		} catch (IOException e) {
		}
		return false;
	}
}
