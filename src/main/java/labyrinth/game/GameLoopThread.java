/*
 * Runs the game on its own thread, advancing the game state and drawing frames either through
 * OpenGL (render mode 1, via EglHelper) or onto a locked canvas of the view's surface holder. The
 * surface, visibility, pause and exit callbacks change flags under this object's monitor and
 * notify it. Each pass of run() reads those flags inside one synchronized block, drains queued
 * tasks and waits while paused, hidden or without a surface. handleGameState turns each
 * GameState.update result into an action, such as opening a completion screen and saving progress
 * to shared preferences.
 */
package labyrinth.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL11;

import labyrinth.AppContainer;

final class GameLoopThread extends Thread {

	private boolean paused;
	private boolean visible;
	private boolean surfaceReady;
	private EglHelper eglHelper;
	private GameView3D gameView;
	/**
	 * Tasks run on this thread at the start of each loop pass; pollTask removes them in FIFO order
	 * under the monitor.
	 */
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	/**
	 * Acquired when run() starts and released in its finally block, so it is held for the thread's
	 * whole drawing lifetime.
	 */
	private final Semaphore frameLock = new Semaphore(1);
	private boolean exitRequested = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * These flags make the completion screen open and progress save happen only once while
	 * GameState keeps reporting the same result; levelCompleted clears again when update returns
	 * 0.
	 */
	private boolean levelCompleted;
	private boolean packCompleted;
	private Renderer renderer;
	private GameState gameState;

	GameLoopThread(GameView3D gameView, Renderer renderer) {
		super();
		this.gameView = gameView;
		this.renderer = renderer;
		setName("GameThread");
		
		levelCompleted = false;
		packCompleted = false;
		gameState = GameState.getInstance(gameView.container);
	}
	
	// Returns whether the frame should be drawn
	private boolean handleGameState(long dt){
		// Code 1 restarts the level clock at the current time; codes 0, 1 and unknown codes allow
		// drawing.
		switch(gameState.update(dt)){
			case 0: 
				levelCompleted = false;
				return true;
			case 1:
				gameState.setStartTime(System.currentTimeMillis());
				gameState.setLastUpdateTime(System.currentTimeMillis());
				return true;
			case 2:
				// Level completed
				gameState.setPaused(true);
				// Pausing and advancing the level happen on every code-2 result; the screen and
				// save happen only the first time, and later results fall through to return false.
				gameState.nextLevel();
				if(levelCompleted == false){
					levelCompleted = true;
					
					Intent intent = new Intent();
					intent.setClass(gameView.getContext(), LevelCompletedScreenActivity.class);								
					gameView.getContext().startActivity(intent);
					
					saveProgress();
					return false;
				}
				break;
			case 3:
				// Level pack completed
				gameView.activity.finish();
				gameState.setPaused(true);
				
				if(packCompleted == false){
					packCompleted = true;
					Intent intent = new Intent();
					intent.setClass(gameView.getContext(), LevelPackCompletedScreenActivity.class);
					gameView.getContext().startActivity(intent);
					
					saveProgress();
				}
				break;
			default:
				return true;
		}
		return false;
	}
	
	/**
	 * Example: finishing level index 4 of a 10-level pack stores completed 5 and current 5;
	 * finishing index 9 stores completed 10 and wraps current to 0. Keys are prefixed with the
	 * pack name.
	 */
	private void saveProgress(){
		LevelPack.setCompletedLevels(gameState.getLevel() + 1);
		
		SharedPreferences.Editor editor = gameView.getContext().getSharedPreferences("LabyrinthLevelpacks", Context.MODE_PRIVATE).edit();
		editor.putInt(LevelPack.getName() + "completed", LevelPack.getCompletedLevels());
		
		if(gameState.getLevel() + 1 < LevelPack.getLevelCount()){
			editor.putInt(LevelPack.getName() + "current", gameState.getLevel() + 1);
			LevelPack.setCurrentLevel(gameState.getLevel() + 1);
		}
		else{
			editor.putInt(LevelPack.getName() + "current", 0);
			LevelPack.setCurrentLevel(0);
		}
		editor.commit();
	}
	
	private boolean shouldWait(){
		// exitRequested overrides the other conditions so a waiting thread wakes up and leaves on
		// exit.
		return (paused || !visible || !surfaceReady) && !exitRequested;
	}
	
	private Runnable pollTask(){
		synchronized(this){
			Runnable task = null;
			
			if(pendingTasks.size() > 0){
				task = pendingTasks.remove(0);
			}
			
			return task;
		}
	}

	public final void surfaceCreated() {
		synchronized(this){
			surfaceReady = true;
			notify();
		}
	}

	public final void setSurfaceSize(int width, int height) {
		synchronized(this){
			surfaceWidth = width;
			surfaceHeight = height;
			// run() reads and clears this flag under the same lock, then rebuilds the surface and
			// viewport.
			gameView.sizeChanged = true;
		}
	}
	
	public final void setVisible(boolean visible){
		synchronized(this){
			this.visible = visible;
			if(visible){
				// Hiding needs no wake-up, because the loop checks shouldWait on its next pass.
				notify();
			}
		}
	}

	public final void surfaceDestroyed() {
		synchronized(this){
			surfaceReady = false;
			notify();
		}
	}

	public final void pause() {
		synchronized(this){
			// No notify is needed; the loop sees the flag on its next pass, tears down EGL and
			// then waits.
			paused = true;
		}
	}

	public final void onResume() {
		synchronized(this){
			paused = false;
			notify();
		}
	}

	public final void requestExitAndWait() {
		// Set flag and notify thread so it can close
		synchronized(this){
			exitRequested = true;
			notify();
		}
		try{
			// Blocks the caller until run() returns, which includes the final EGL cleanup.
			join();
		}
		catch(InterruptedException e){
			// Restore status
			Thread.currentThread().interrupt();
		}	
	}

	@Override
	public final void run(){

		try
		{
			frameLock.acquire();
			// Requests a configuration with a 16-bit depth buffer.
			int[] configSpec = {
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE };
			// Render mode 1 draws with OpenGL, any other mode draws on a canvas
			if(gameView.renderMode == 1){
				eglHelper = new EglHelper();
				eglHelper.init(configSpec);
			}
			// Both start true so the first frame calls onSurfaceCreated and onSurfaceChanged.
			boolean sizeChanged = true;
			boolean createContext = true;
			GL11 gl = null;
			
			while (!exitRequested){
				handleGameState(AppContainer.frameTime/2);
				
				boolean askedPause;
				boolean recreateSurface;
				int w;
				int h;
				synchronized(this){
					while(true){
						// If task available execute it
						// otherwise if no task wait for other events
						Runnable runnable = pollTask();
						if(runnable == null){
							break;
						}
						runnable.run();
					}

					// Check pause state
					askedPause = paused;
					// EGL is finished before waiting and initialised again after resuming.
					if(askedPause){
						// Shut down eglContext etc here
						if(gameView.renderMode == 1){
							eglHelper.finish();
						}
					}

					// Wait for event
					if(shouldWait()){
						// Re-checked after each wake-up because notify is also sent for flags that
						// do not end the wait.
						while(shouldWait()){
							wait();
						}
					}
					// Check exit state
					if(exitRequested){
						break;
					}

					// Save any state that has changed
					recreateSurface = gameView.sizeChanged;
					w = surfaceWidth;
					h = surfaceHeight;
					gameView.sizeChanged = false;
				}
				// After a pause the window surface and the renderer's context are always rebuilt.
				if(askedPause){
					if(gameView.renderMode == 1){
						eglHelper.init(configSpec);
					}
					recreateSurface = true;
					createContext = true;
				}
				
				if(recreateSurface){
					// Destroy the old window surface and create a new one for the holder
					if(gameView.renderMode == 1){
						EglHelper helper = eglHelper;
						SurfaceHolder holder = gameView.surfaceHolder;
						if(helper.eglSurface != null){
							// The old surface is unbound from the context before it is destroyed.
							helper.egl.eglMakeCurrent(helper.eglDisplay, EGL10.EGL_NO_SURFACE,
									EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
							helper.egl.eglDestroySurface(helper.eglDisplay, helper.eglSurface);
						}
						helper.eglSurface = helper.egl.eglCreateWindowSurface(helper.eglDisplay, helper.eglConfig, holder, null);
						helper.egl.eglMakeCurrent(helper.eglDisplay, helper.eglSurface, helper.eglSurface, helper.eglContext);
						// gl stays null in canvas mode, so the renderer's surface callbacks then
						// receive null.
						gl = (GL11) helper.eglContext.getGL();
					}
					
					sizeChanged = true;
				}
				
				// Create rendering context from GL interface
				if(createContext){
					renderer.onSurfaceCreated(gl);
					createContext = false;
				}
				
				// Viewport has changed
				if(sizeChanged){
					renderer.onSurfaceChanged(gl, w, h);
					sizeChanged = false;
				}
				
				// Render frame
				if(w > 0 && h > 0){
					if(GameState.getInstance(gameView.container).isPaused() == false){
						if(gameView.renderMode == 1)
						{
							handleGameState(AppContainer.frameTime/2);			
							
							// The elapsed time between draws is measured after handleGameState, so
							// that call uses the previous frame's time.
							AppContainer.frameTime = System.currentTimeMillis() - AppContainer.lastFrameTime;
							AppContainer.lastFrameTime = System.currentTimeMillis();
							
							renderer.draw(gl);
							
							// Display the rendered frame
							eglHelper.egl.eglSwapBuffers(eglHelper.eglDisplay, eglHelper.eglSurface);
							eglHelper.egl.eglGetError();
						}
						else
						{
							// The frame time is measured here too, for the next handleGameState() call.
							AppContainer.frameTime = System.currentTimeMillis() - AppContainer.lastFrameTime;
							AppContainer.lastFrameTime = System.currentTimeMillis();
							// Only the region GameState reports as dirty is locked for redrawing.
							Rect rect = GameState.getInstance(gameView.container).getDirtyRect();
							Canvas canvas = null;
							try{
								canvas = gameView.surfaceHolder.lockCanvas(rect);
								synchronized(gameView.surfaceHolder){
									// The frame is drawn only when handleGameState allows it, not
									// on a level or pack completion result.
									boolean running = handleGameState(AppContainer.frameTime/2);			
									if(running){
										renderer.draw(canvas);
									}
								}
							} finally {
								// The canvas is posted only if locking succeeded.
								if(canvas != null){
									gameView.surfaceHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
					}
				}
			}
			// Clean up eglContext etc if needed
			if(gameView.renderMode == 1){
				eglHelper.finish();
			}
		}
		catch(InterruptedException e){
			// Do nothing, just return
		}
		finally{
			frameLock.release();
		}	
	}
}
