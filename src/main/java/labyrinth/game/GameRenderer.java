/*
 * Builds and draws a tilting labyrinth board with OpenGL ES 1.1, using 16.16 fixed-point vertex
 * data. The first draw after setBoard, invalidate or onSurfaceCreated rebuilds everything. It
 * fills float arrays with box geometry for each wall and a quad for each hole. It paints the
 * floor, blurred wall shadows and holes onto an offscreen bitmap and uploads that as a texture. It
 * then copies the wall arrays into direct fixed-point buffers and, when buffer objects work,
 * uploads those too. Each later frame skews the projection by TiltSensor readings and draws the
 * background, ball shadow, walls, ball and any fall animation, reading the textures that
 * onSurfaceCreated must load first.
 */
package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import labyrinth.AppContainer;
import labyrinth.sensor.TiltSensor;

/**
 * Draws a level in OpenGL ES 1.1 with 16.16 fixed-point arrays: a pre-rendered board texture, the
 * ball and its shadow as sprites, extruded wall boxes and a falling-ball animation.
 */
final class GameRenderer implements Renderer {
    /**
     * One-slot array holding the buffer object name for wall indices. The IntBuffer wraps the same
     * array, so a name that glGenBuffers writes through the buffer is visible in both. The vertex,
     * color and texture-coordinate pairs below follow the same pattern.
     */
    private int[] indexBufferIds;
    private IntBuffer indexBufferIdsBuffer;
    /**
     * While false, the next draw rebuilds the wall geometry, the board texture and the GL buffers.
     * invalidate, setBoard and onSurfaceCreated clear it, and draw sets it back to true.
     */
    private boolean initialized;
    private int[] vertexBufferIds;
    private IntBuffer vertexBufferIdsBuffer;
    private int[] colorBufferIds;
    private IntBuffer colorBufferIdsBuffer;
    private int[] texCoordBufferIds;
    private IntBuffer texCoordBufferIdsBuffer;
    /**
     * Slots used: 0 ball, 1 ball shadow, 2 floor, 3 wall box, 5 fall animation, 8 the board
     * texture built in draw. The rest stay 0.
     */
    private int[] textureIds;
    /**
     * Sized for at most 100 walls: 20 vertices each gives 6000 position floats, 8000 color floats,
     * 4000 texture floats and 3000 indices (30 per wall). A board with more walls would make the
     * puts in draw overflow.
     */
    private float[] positions;
    private float[] colors;
    private float[] texCoords;
    private short[] indices;
    private FloatBuffer positionsBuffer;
    private FloatBuffer colorsBuffer;
    private FloatBuffer texCoordsBuffer;
    private ShortBuffer indicesBuffer;
    /**
     * Hole quads use 8 vertex floats, 8 texture floats and 6 indices each, so the texture and
     * index arrays limit a board to 100 holes.
     */
    private float[] pegVertices;
    private float[] pegTexCoords;
    private short[] pegIndices;
    private FloatBuffer pegVerticesBuffer;
    private FloatBuffer pegTexCoordsBuffer;
    private ShortBuffer pegIndicesBuffer;
    /**
     * Direct, native-order 16.16 copies of the wall arrays, rebuilt on each initialisation. They
     * feed glBufferData, or are drawn directly as client arrays when buffer objects are
     * unavailable.
     */
    private IntBuffer positionFixed;
    private IntBuffer colorFixed;
    private IntBuffer texCoordFixed;
    private ShortBuffer indexFixed;
    /**
     * Static, so once a zero buffer name turns it false, every renderer in the process keeps using
     * client arrays.
     */
    private static boolean vboSupported = true;
    private static int[] fallUvs;
    private static IntBuffer fallUvsBuffer;
    private static int[] quadVertices;
    private static IntBuffer quadVerticesBuffer;
    private static int[] goalUvs;
    private static IntBuffer goalUvsBuffer;
    private static int[] fullUvs;
    private static IntBuffer fullUvsBuffer;
    private int[] backgroundVertices;
    private IntBuffer backgroundVerticesBuffer;
    private Context context;
    private TiltSensor tiltSensor;
    /**
     * Reset to zero on each rebuild and overwritten from the sensor at the start of every frame.
     */
    private static float tiltX = 0.0f;
    private static float tiltY = 0.0f;
    private GL11 gl;
    private LevelPhysics board;
    private Bitmap offscreenBitmap;
    private Canvas canvas;

    static {
        // A 32×32 square centred on the origin, since 1048576 is 16 × 65536, listed
        // counter-clockwise so back-face culling keeps it.
        quadVertices = new int[]{-1048576, -1048576, 1048576, -1048576, 1048576, 1048576, -1048576, 1048576};
        quadVerticesBuffer = IntBuffer.wrap(quadVertices);
        // Both v pairs start at zero; draw rewrites entries 1, 3, 5 and 7 for each animation
        // frame.
        fallUvs = new int[]{0, 0, 65536, 0, 65536, 0, 0, 0};
        fallUvsBuffer = IntBuffer.wrap(fallUvs);
        // Bottom vertices take v = 1 and top vertices v = 0, because GLUtils uploads the bitmap's
        // first row at v = 0.
        goalUvs = new int[]{0, 65536, 65536, 65536, 65536, 0, 0, 0};
        goalUvsBuffer = IntBuffer.wrap(goalUvs);
        fullUvs = new int[]{0, 65536, 65536, 65536, 65536, 0, 0, 0};
        fullUvsBuffer = IntBuffer.wrap(fullUvs);
    }

    /**
     * Only allocates arrays and precomputes the background quad; no GL call happens here, since GL
     * objects are created in onSurfaceCreated and draw.
     */
    public GameRenderer(Context context) {
        super();
        this.indexBufferIds = new int[1];
        this.indexBufferIdsBuffer = IntBuffer.wrap(this.indexBufferIds);
        this.vertexBufferIds = new int[1];
        this.vertexBufferIdsBuffer = IntBuffer.wrap(this.vertexBufferIds);
        this.colorBufferIds = new int[1];
        this.colorBufferIdsBuffer = IntBuffer.wrap(this.colorBufferIds);
        this.texCoordBufferIds = new int[1];
        this.texCoordBufferIdsBuffer = IntBuffer.wrap(this.texCoordBufferIds);
        this.textureIds = new int[9];
        this.positions = new float[60*100];
        this.colors = new float[60*4*100/3];
        this.texCoords = new float[60*4*100/3/2];
        this.indices = new short[60*100/2];
        this.positionsBuffer = FloatBuffer.wrap(this.positions);
        this.colorsBuffer = FloatBuffer.wrap(this.colors);
        this.texCoordsBuffer = FloatBuffer.wrap(this.texCoords);
        this.indicesBuffer = ShortBuffer.wrap(this.indices);
        this.pegVertices = new float[40 * 30];
        this.pegTexCoords = new float[4 * 200];
        this.pegIndices = new short[20 * 30];
        this.pegVerticesBuffer = FloatBuffer.wrap(this.pegVertices);
        this.pegTexCoordsBuffer = FloatBuffer.wrap(this.pegTexCoords);
        this.pegIndicesBuffer = ShortBuffer.wrap(this.pegIndices);
        // Four x, y, z vertices with z left at 0, in the 320×480 units of the orthographic
        // projection. The quad covers the whole screen, including the margin outside the viewport.
        // Example: with screenWidth 480 and viewportWidth 320, the margin is (480 − 320) / 2 = 80
        // pixels. With a scale of 320 / 320 = 1, x runs from −80 to 400 units, each value then
        // multiplied by 65536.
        this.backgroundVertices = new int[12];
        this.backgroundVertices[0] = (int)(320.0F / AppContainer.viewportWidth * 65536.0F * (-(AppContainer.screenWidth - AppContainer.viewportWidth) / 2));
        this.backgroundVertices[1] = (int)(480.0F / AppContainer.viewportHeight * 65536.0F * (-(AppContainer.screenHeight - AppContainer.viewportHeight) / 2));
        this.backgroundVertices[3] = (int)(320.0F / AppContainer.viewportWidth * 65536.0F * (AppContainer.screenWidth - (AppContainer.screenWidth - AppContainer.viewportWidth) / 2));
        this.backgroundVertices[4] = (int)(480.0F / AppContainer.viewportHeight * 65536.0F * (-(AppContainer.screenHeight - AppContainer.viewportHeight) / 2));
        this.backgroundVertices[6] = (int)(320.0F / AppContainer.viewportWidth * 65536.0F * (AppContainer.screenWidth - (AppContainer.screenWidth - AppContainer.viewportWidth) / 2));
        this.backgroundVertices[7] = (int)(480.0F / AppContainer.viewportHeight * 65536.0F * (AppContainer.screenHeight - (AppContainer.screenHeight - AppContainer.viewportHeight) / 2));
        this.backgroundVertices[9] = (int)(320.0F / AppContainer.viewportWidth * 65536.0F * (-(AppContainer.screenWidth - AppContainer.viewportWidth) / 2));
        this.backgroundVertices[10] = (int)(480.0F / AppContainer.viewportHeight * 65536.0F * (AppContainer.screenHeight - (AppContainer.screenHeight - AppContainer.viewportHeight) / 2));
        this.backgroundVerticesBuffer = IntBuffer.wrap(this.backgroundVertices);
        this.context = context;
        this.tiltSensor = TiltSensor.getInstance(context);
    }

    /**
     * Decodes the resource with BitmapLoader and uploads it, returning the new texture name.
     */
    private int loadTexture(int resourceId) {
        return uploadTexture(BitmapLoader.load(resourceId));
    }

    /**
     * Leaves the new texture bound. The linear minifying filter is needed because no mipmaps are
     * uploaded, and the default mipmapping filter would leave the texture incomplete.
     */
    private int uploadTexture(Bitmap bmp) {
        int[] texId = new int[1];
        this.gl.glGenTextures(1, texId, 0);
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, texId[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        return texId[0];
    }

    /**
     * Paints onto this.canvas, so draw must create the canvas first. Each wall's shadow is its
     * rectangle moved 3 units right and 4 units down, drawn in black at alpha 180 with a 6-pixel
     * blur. Holes draw themselves on the same canvas afterwards.
     */
    private void drawShadows(LevelPhysics board, int offsetX, int offsetY) {
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);
        paint.setMaskFilter(new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.NORMAL));
        paint.setARGB(180, 0, 0, 0);
        for(int i = 0;i < board.wallCount;i++) {
            int left = (int)((board.walls[i].topLeft.x + 3.0F) * AppContainer.scale) + offsetX;
            // Board y grows upward while canvas y grows downward, hence the subtraction from
            // viewportHeight. Example: with topLeft.y 100, scale 1.5 and viewportHeight 480, top
            // is 480 − (int)(96 × 1.5) = 336, plus offsetY.
            int top = (AppContainer.viewportHeight - (int)((board.walls[i].topLeft.y - 4.0F) * AppContainer.scale)) + offsetY;
            int right = (int)((board.walls[i].bottomRight.x + 3.0F) * AppContainer.scale) + offsetX;
            int bottom = (AppContainer.viewportHeight - (int)((board.walls[i].bottomRight.y - 4.0F) * AppContainer.scale)) + offsetY;
            this.canvas.drawRect(left, top, right, bottom, paint);
        }

        for(int i = 0;i < board.holeCount;i++) {
            board.holes[i].draw(this.canvas, offsetX, offsetY);
        }
    }

    @Override
    public final Rect getBounds(LevelPhysics board) {
        return null;
    }

    /**
     * Forces the next draw to rebuild the geometry, the board texture and the buffers.
     */
    @Override
    public final void invalidate() {
        this.initialized = false;
    }

    /**
     * The argument must be a GL11, or the cast throws. Geometry is built only when initialized is
     * false; every call then draws one frame.
     */
    @Override
    public final void draw(Object object) {
        this.gl = (GL11)object;
        if(!this.initialized) {
            this.initialized = true;
            LevelPhysics board = this.board;
            tiltX = 0.0f;
            tiltY = 0.0f;
            for(int i = 0;i < board.wallCount;i++) {
                // Each wall owns a fixed slice: 60 position floats, 80 color floats, 40 texture
                // floats and 30 indices. The buffers are positioned there explicitly before the
                // puts.
                this.positionsBuffer.position((i*20) * 3);
                this.colorsBuffer.position((i*20) * 4);
                this.texCoordsBuffer.position((i*20)* 2);
                this.indicesBuffer.position((i*10)* 3);
                Wall wall = board.walls[i];
                // A wall has 10 triangles and 20 vertices, so firstTriangle * 2 is 20 * i, the first
                // vertex of this wall. For example, wall 3 uses indices 60..79. With 100 walls the
                // highest index is 1999, which still fits in a short.
                int firstTriangle = i*10;
                // The wall's width and height, where topLeft.y is the larger y value.
                float wallWidth = -wall.topLeft.x + wall.bottomRight.x;
                float wallHeight = wall.topLeft.y - wall.bottomRight.y;
                float right = wall.topLeft.x + wallWidth;
                float left = wall.topLeft.x;
                float top = wall.topLeft.y;
                float bottom = wall.topLeft.y - wallHeight;
                // 20 vertices per wall: top face followed by the four sides
                float[] wallPositions = new float[]{left, bottom, 10.0f, right, bottom, 10.0f, right, top, 10.0f, left, top, 10.0f,
                        left, top, 10.0f, right, top, 10.0f, left, top, 0.0f, right, top, 0.0f,
                        left, bottom, 10.0f, right, bottom, 10.0f, left, bottom, 0.0f, right, bottom, 0.0f,
                        left, bottom, 0.0f, left, bottom, 10.0f, left, top, 0.0f, left, top, 10.0f,
                        right, bottom, 0.0f, right, bottom, 10.0f, right, top, 0.0f, right, top, 10.0f};
                // Four RGBA values per vertex. The top face is white, the faces at the top edge
                // and the left side are shaded 0.9, and the faces at the bottom edge and the right
                // side are shaded 0.6. This gives fixed lighting without GL lights.
                float[] wallColors = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
                        1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f,
                        1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f,
                        1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.9f, 0.9f, 0.9f,
                        1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f, 1.0f, 0.6f, 0.6f, 0.6f,
                        1.0f};
                // One texture repeat spans the 320×480 board, so a wall 64 units wide gets u from
                // 0 to 0.2.
                float texWidth = wallWidth / 320.0f;
                float texHeight = wallHeight / 480.0f;
                // The top face maps the wall's footprint. The faces along x use v from 0 to 0.5,
                // and the faces along y use u from 0 to 0.15625.
                float[] uprightTexCoords = new float[]
                        {0.0f, 0.0f, texWidth, 0.0f, texWidth, texHeight, 0.0f, texHeight, 0.0f, 0.5f, texWidth, 0.5f, 0.0f, 0.0f, texWidth, 0.0f, 0.0f,
                                0.5f, texWidth, 0.5f, 0.0f, 0.0f, texWidth, 0.0f, 0.0f, texHeight, 0.15625f, texHeight, 0.0f, 0.0f, 0.15625f, 0.0f, 0.0f, texHeight, 0.15625f, texHeight, 0.0f, 0.0f, 0.15625f, 0.0f};
                // Same as the upright set except the top face, whose u follows y and whose v
                // follows x, turning the texture a quarter turn along the long side.
                float[] rotatedTexCoords = new float[]{0.0f, texWidth, 0.0f, 0.0f, texHeight, 0.0f, texHeight, texWidth, 0.0f, 0.5f, texWidth, 0.5f, 0.0f, 0.0f, texWidth, 0.0f, 0.0f, 0.5f, texWidth, 0.5f, 0.0f, 0.0f, texWidth, 0.0f, 0.0f, texHeight, 0.15625f, texHeight, 0.0f, 0.0f, 0.15625f, 0.0f, 0.0f, texHeight, 0.15625f, texHeight, 0.0f, 0.0f, 0.15625f, 0.0f };
                // Each face is wound counter-clockwise when seen from outside the box, so culling
                // with GL_CULL_FACE keeps the outward faces.
                short[] wallIndices = new short[]{
                        0, 1, 2, 0, 2, 3, 4, 5, 6, 5, 7, 6, 9, 8, 10, 11, 9, 10, 12, 13, 14, 13, 15, 14, 17, 16, 18, 19, 17, 18};
                for(int j = 0;j < 30;j++) {
                    wallIndices[j] += firstTriangle * 2;
                }
                // walls wider than tall get the rotated texture coordinates
                if(wall.topRight.x - wall.topLeft.x > wall.topLeft.y - wall.bottomLeft.y) {
                    this.texCoordsBuffer.put(rotatedTexCoords);
                } else {
                    this.texCoordsBuffer.put(uprightTexCoords);
                }
                this.positionsBuffer.put(wallPositions);
                this.colorsBuffer.put(wallColors);
                this.indicesBuffer.put(wallIndices);
            }
            for(int i = 0;i < board.holeCount;i++) {
                // Holes get 8 vertex floats, 8 texture floats and 6 indices each. Vertex indices
                // are offset by 4 per hole.
                this.pegVerticesBuffer.position(i*4 * 2);
                this.pegTexCoordsBuffer.position(i*4 * 2);
                this.pegIndicesBuffer.position(i*2 * 3);
                Hole hole = board.holes[i];
                boolean isEndHole = i == board.endHoleIndex;
                // A hole has 2 triangles and 4 vertices, so firstTriangle * 2 is its first vertex.
                int firstTriangle = i*2;
                // A 32×32 quad around the hole, moved 1 unit right.
                float[] holeVertices = new float[]{
                        hole.position.x + 1.0f - 16.0f, hole.position.y - 16.0f,
                        hole.position.x + 1.0f + 16.0f, hole.position.y - 16.0f,
                        hole.position.x + 1.0f + 16.0f, hole.position.y + 16.0f,
                        hole.position.x + 1.0f - 16.0f, hole.position.y + 16.0f};
                // Ordinary holes sample v from 0 to 0.5, and the end hole samples v from 0.5 to 1.
                float[] holeTexCoords = new float[]{
                        0.0f, 0.5f, 1.0f, 0.5f, 1.0f, 0.0f, 0.0f, 0.0f};
                float[] endHoleTexCoords = new float[]{
                        0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0.0f, 0.5f};
                short[] holeIndices = new short[]{0, 1, 2, 0, 2, 3};
                for(int j = 0;j < 6;j++) {
                    holeIndices[j] += firstTriangle * 2;
                }
                if(isEndHole) {
                    this.pegTexCoordsBuffer.put(endHoleTexCoords);
                } else {
                    this.pegTexCoordsBuffer.put(holeTexCoords);
                }
                this.pegVerticesBuffer.put(holeVertices);
                this.pegIndicesBuffer.put(holeIndices);
            }

            // Frees the board texture from an earlier rebuild before making a new one. On the
            // first rebuild the slot holds 0, which GL ignores.
            this.gl.glDeleteTextures(1, this.textureIds, 8);
            // The board bitmap belongs to BitmapLoader and is reused. It must be mutable, since a
            // Canvas cannot wrap an immutable bitmap.
            this.offscreenBitmap = BitmapLoader.getInstance(this.context).boardBitmap;
            canvas = new Canvas(this.offscreenBitmap);
            Bitmap floorBitmap = BitmapLoader.load(AppContainer.getResourceIds().floorDrawable);
            Rect screenRect = new Rect(0, 0, AppContainer.screenWidth, AppContainer.screenHeight);
            Rect floorRect = new Rect(0, 0, floorBitmap.getWidth(), floorBitmap.getHeight());
            canvas.drawBitmap(floorBitmap, floorRect, screenRect, null);
            // The offsets centre the viewport-sized board inside the full-screen bitmap, matching
            // the background quad's margin.
            drawShadows(board, (AppContainer.screenWidth - AppContainer.viewportWidth) / 2, (AppContainer.screenHeight - AppContainer.viewportHeight) / 2);
            // The texture keeps its own copy of the pixels, so only the local reference is
            // dropped.
            this.textureIds[8] = uploadTexture(this.offscreenBitmap);
            this.offscreenBitmap = null;
            // Android's GL client arrays must be direct, native-order buffers. Each float becomes
            // 16.16 fixed point, for example 0.9 × 65536 → 58982. Slots past the last wall are
            // converted too. Only wallCount × 30 indices are drawn, so they are never referenced.
            this.positionFixed = ByteBuffer.allocateDirect(this.positionsBuffer.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < this.positionsBuffer.capacity();i++) {
                this.positionFixed.put(i, (int)(this.positionsBuffer.get(i) * 65536.0f));
            }

            this.colorFixed = ByteBuffer.allocateDirect(this.colorsBuffer.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < this.colorsBuffer.capacity();i++) {
                this.colorFixed.put(i, (int)(this.colorsBuffer.get(i) * 65536.0f));
            }

            this.texCoordFixed = ByteBuffer.allocateDirect(this.texCoordsBuffer.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < this.texCoordsBuffer.capacity();i++) {
                this.texCoordFixed.put(i, (int)(this.texCoordsBuffer.get(i) * 65536.0f));
            }

            // Indices stay 16-bit; 2 bytes each.
            this.indexFixed = ByteBuffer.allocateDirect(this.indicesBuffer.capacity()*2).order(ByteOrder.nativeOrder()).asShortBuffer();
            for(int i = 0;i < this.indexFixed.capacity();i++) {
                this.indexFixed.put(i, this.indicesBuffer.get(i));
            }

            // The static arrays were wrapped heap buffers. Here they are replaced with direct
            // copies, so later edits to fallUvs must be copied into the buffer by hand.
            fallUvsBuffer = ByteBuffer.allocateDirect((fallUvs.length)*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < fallUvsBuffer.capacity();i++) {
                fallUvsBuffer.put(i, fallUvs[i]);
            }

            quadVerticesBuffer = ByteBuffer.allocateDirect((quadVertices.length)*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < quadVerticesBuffer.capacity();i++) {
                quadVerticesBuffer.put(i, quadVertices[i]);
            }

            fullUvsBuffer = ByteBuffer.allocateDirect((fullUvs.length)*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < fullUvsBuffer.capacity();i++) {
                fullUvsBuffer.put(i, fullUvs[i]);
            }

            this.backgroundVerticesBuffer = ByteBuffer.allocateDirect((this.backgroundVertices.length)*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < this.backgroundVerticesBuffer.capacity();i++) {
                this.backgroundVerticesBuffer.put(i, this.backgroundVertices[i]);
            }

            goalUvsBuffer = ByteBuffer.allocateDirect((goalUvs.length)*4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for(int i = 0;i < goalUvsBuffer.capacity();i++) {
                goalUvsBuffer.put(i, goalUvs[i]);
            }

            // The vertex data is uploaded first. Then a returned buffer name of 0 is taken to mean
            // buffer objects are not supported, and the client-array path is used from then on.
            if(vboSupported) {
                this.gl.glDeleteBuffers(1, this.vertexBufferIdsBuffer);
                this.gl.glGenBuffers(1, this.vertexBufferIdsBuffer);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferIdsBuffer.get(0));
                this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, this.positionFixed.capacity()*4, this.positionFixed, GL11.GL_STATIC_DRAW);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                // Deleting name 0 on the first pass is ignored by GL, so the delete-then-generate
                // order is safe to repeat on every rebuild.
                if(this.vertexBufferIdsBuffer.get(0) == 0) {
                    System.out.println("VBO:s NOT supported");
                    vboSupported = false;
                } else {
                    System.out.println("VBO:s supported");
                }
            } else {
                System.out.println("VBO:s NOT supported");
            }

            // Each buffer is unbound after upload. While GL_ARRAY_BUFFER or
            // GL_ELEMENT_ARRAY_BUFFER is bound, later pointer arguments are read as offsets into
            // it rather than as memory.
            if(vboSupported) {
                this.gl.glDeleteBuffers(1, this.colorBufferIdsBuffer);
                this.gl.glGenBuffers(1, this.colorBufferIdsBuffer);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.colorBufferIdsBuffer.get(0));
                this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, this.colorFixed.capacity()*4, this.colorFixed, GL11.GL_STATIC_DRAW);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                this.gl.glDeleteBuffers(1, this.texCoordBufferIdsBuffer);
                this.gl.glGenBuffers(1, this.texCoordBufferIdsBuffer);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.texCoordBufferIdsBuffer.get(0));
                this.gl.glBufferData(GL11.GL_ARRAY_BUFFER, this.texCoordFixed.capacity()*4, this.texCoordFixed, GL11.GL_STATIC_DRAW);
                this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                this.gl.glDeleteBuffers(1, this.indexBufferIdsBuffer);
                this.gl.glGenBuffers(1, this.indexBufferIdsBuffer);
                this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferIdsBuffer.get(0));
                this.gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexFixed.capacity()*2, this.indexFixed, GL11.GL_STATIC_DRAW);
                this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
                System.out.println("Finished setting up VBO:s");
            }

            this.board.setDirty(false);
        }

        LevelPhysics board = this.board;
        // Column-major identity plus two changes. Element 11 adds 3 × z to w. Elements 8 and 9,
        // set from the tilt, add a multiple of z to x and y. Points at different depths therefore
        // shift apart.
        float[] skewMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 3.0f, 0.0f, 0.0f, 0.0f,
                1.0f};
        // Overrides the full-surface viewport from onSurfaceChanged every frame.
        this.gl.glViewport(AppContainer.viewportX, AppContainer.viewportY, AppContainer.viewportWidth, AppContainer.viewportHeight);
        this.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        this.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        GameRenderer.tiltX = this.tiltSensor.getTiltX();
        GameRenderer.tiltY = this.tiltSensor.getTiltY();
        // skew the projection by the device tilt
        skewMatrix[9] = -GameRenderer.tiltY;
        skewMatrix[8] = -GameRenderer.tiltX * 1.5f;
        this.gl.glMatrixMode(GL10.GL_PROJECTION);
        this.gl.glLoadIdentity();
        // The skew is multiplied after the orthographic matrix, so it acts on the already
        // projected coordinates. The translations around it shift z before and after the skew.
        this.gl.glTranslatef(0.0f, 0.0f, 0.99f);
        this.gl.glMultMatrixf(skewMatrix, 0);
        this.gl.glTranslatef(0.0f, 0.0f, 0.01f);
        this.gl.glTranslatef(0.0f, 0.0f, 1.0f);
        // The board is always 320×480 units; the viewport maps those units to pixels.
        this.gl.glOrthof(0.0f, 320.0f, 0.0f, 480.0f, 0.1f, 2000.0f);
        this.gl.glMatrixMode(GL10.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[8]);
        // Only the background quad uses three components per vertex; the sprites use two.
        this.gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.backgroundVerticesBuffer);
        this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, fullUvsBuffer);
        // Pushes the background slightly behind everything else for the depth test.
        this.gl.glTranslatef(0.0f, 0.0f, -0.01f);
        this.gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        float alpha;
        // While the ball is active it is opaque. After the level ends it is invisible. Otherwise
        // alpha grows with the time since the ball's state changed: 750 ms gives 0.5, and 1500 ms
        // gives 1.
        if(!board.ball.active) {
            if(board.levelFinished) {
                alpha = 0.0f;
            } else {
                alpha = (board.startTime - board.ball.stateChangeTime) / 1500.0f;
            }
        } else {
            alpha = 1.0F;
        }

        this.gl.glLoadIdentity();
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[1]);
        this.gl.glVertexPointer(2, GL10.GL_FIXED, 0, quadVerticesBuffer);
        this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, goalUvsBuffer);
        // The ball's shadow, drawn with the ball's alpha, sits 2 units right and 2 units down from
        // the ball, slightly above the background.
        this.gl.glTranslatef(board.ball.position.x + 2.0F, board.ball.position.y - 2.0F, 0.0F);
        this.gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
        this.gl.glTranslatef(0.0F, 0.0F, 0.05F);
        this.gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        this.gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        // Only the walls use per-vertex colors. The color array is enabled just for this draw and
        // disabled afterwards, so the sprites use glColor4f.
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[3]);
        this.gl.glLoadIdentity();
        this.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Both paths draw wallCount × 30 indices, the same triangles; they differ only in where
        // the data lives.
        if(!vboSupported) {
            this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, this.texCoordFixed);
            this.gl.glColorPointer(4, GL10.GL_FIXED, 0, this.colorFixed);
            this.gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.positionFixed);
            this.gl.glDrawElements(GL10.GL_TRIANGLES, board.wallCount * 30, GL10.GL_UNSIGNED_SHORT, this.indexFixed);
        } else {
            // With a buffer bound, the pointer argument 0 is a byte offset into it. Each pointer
            // keeps the buffer bound when it was set, so unbinding GL_ARRAY_BUFFER afterwards does
            // not detach it.
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferIdsBuffer.get(0));
            this.gl.glVertexPointer(3, GL10.GL_FIXED, 0, 0);
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.colorBufferIdsBuffer.get(0));
            this.gl.glColorPointer(4, GL10.GL_FIXED, 0, 0);
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.texCoordBufferIdsBuffer.get(0));
            this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
            this.gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferIdsBuffer.get(0));
            this.gl.glDrawElements(GL10.GL_TRIANGLES, board.wallCount * 30, GL10.GL_UNSIGNED_SHORT, 0);
            // Unbinding here lets the next frame's background and sprite pointers read from
            // memory.
            this.gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        this.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        this.gl.glLoadIdentity();
        this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[0]);
        this.gl.glVertexPointer(2, GL10.GL_FIXED, 0, quadVerticesBuffer);
        this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, goalUvsBuffer);
        // The ball sits 1 unit above its position and at z = 4, so the depth test places it above
        // the floor and shadow.
        this.gl.glTranslatef(board.ball.position.x, board.ball.position.y + 1.0F, 0.0F);
        this.gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
        this.gl.glTranslatef(0.0F, 0.0F, 4.0F);
        this.gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        this.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        if(!board.ball.active && board.ball.fallHoleIndex >= 0) {
            // 15 animation frames of 20 ms each
            int frame = (int)((board.startTime - board.ball.stateChangeTime) / 20L);
            if(frame < 15) {
                // Frame f samples v from f × 68.26 / 1024 to (f + 1) × 68.26 / 1024, in 16.16. For
                // example, 130 ms gives frame 6, with v about 0.400 at the top and 0.467 at the
                // bottom. Past frame 14 nothing is drawn.
                fallUvs[1] = (int)((frame+1) * 68.26F / 1024.0f * 65536.0f);
                fallUvs[3] = (int)((frame+1) * 68.26F / 1024.0f * 65536.0f);
                fallUvs[5] = (int)(frame * 68.26F / 1024.0f * 65536.0f);
                fallUvs[7] = (int)(frame * 68.26F / 1024.0f * 65536.0f);
                // fallUvsBuffer is a separate direct copy after the first rebuild, so each edited
                // entry is written into it.
                fallUvsBuffer.put(1, fallUvs[1]);
                fallUvsBuffer.put(3, fallUvs[3]);
                fallUvsBuffer.put(5, fallUvs[5]);
                fallUvsBuffer.put(7, fallUvs[7]);
                this.gl.glLoadIdentity();
                this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[5]);
                this.gl.glVertexPointer(2, GL10.GL_FIXED, 0, quadVerticesBuffer);
                this.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, fallUvsBuffer);
                // The animation is placed at the hole the ball fell into, moved 0.7 left and 3
                // down, just above the floor.
                this.gl.glTranslatef(board.holes[board.ball.fallHoleIndex].position.x - 0.7F, board.holes[board.ball.fallHoleIndex].position.y - 3.0F, 0.05F);
                this.gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            }
        }
    }

    /**
     * Sets fixed GL state, enables vertex and texture arrays for every draw, and loads the sprite
     * and box textures into their slots. Names from an earlier context are not valid in a new one,
     * so initialized is cleared and the next draw rebuilds the board texture and buffers.
     */
    @Override
    public final void onSurfaceCreated(GL11 gl) {
        this.gl = gl;
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        this.gl = gl;
        gl.glViewport(0, 0, 320, 480);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDepthMask(true);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        this.gl.glEnable(GL10.GL_TEXTURE_2D);
        this.gl.glEnable(GL10.GL_BLEND);
        this.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        System.out.println("Loading textures");
        this.textureIds[3] = loadTexture(AppContainer.getResourceIds().texBoxDrawable);
        System.out.println("Box Texture Loaded");
        this.textureIds[2] = loadTexture(AppContainer.getResourceIds().floorDrawable);
        System.out.println("Background Texture Loaded");
        this.textureIds[0] = loadTexture(AppContainer.getResourceIds().ballDrawable);
        System.out.println("Ball Texture Loaded");
        // Copied to ARGB_8888 so the uploaded shadow texture has an alpha channel whatever config
        // the decoder chose.
        Bitmap bitmap = BitmapLoader.load(AppContainer.getResourceIds().ballShadowDrawable).copy(Bitmap.Config.ARGB_8888, false);
        this.textureIds[1] = uploadTexture(bitmap);
        System.out.println("Goal Texture Loaded");
        this.textureIds[5] = loadTexture(AppContainer.getResourceIds().fallHoleDrawable);
        System.out.println("Fall Texture Loaded");
        this.initialized = false;
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public final void onSurfaceChanged(GL11 gl, int width, int height) {
        // Only sets a full-surface viewport; draw replaces it with the AppContainer viewport each
        // frame.
        this.gl = gl;
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public final void release() {
        // Needs a GL from an earlier callback. Deletes all nine texture slots, where 0 entries are
        // ignored, and the four buffers when they were in use.
        if(this.gl != null) {
            this.gl.glDeleteTextures(9, this.textureIds, 0);
            if(vboSupported) {
                this.gl.glDeleteBuffers(1, this.vertexBufferIdsBuffer);
                this.gl.glDeleteBuffers(1, this.colorBufferIdsBuffer);
                this.gl.glDeleteBuffers(1, this.texCoordBufferIdsBuffer);
                this.gl.glDeleteBuffers(1, this.indexBufferIdsBuffer);
            }
        }
    }

    @Override
    public final void setBoard(LevelPhysics board) {
        // draw reads this board without a null check, so setBoard must run before the first draw.
        // Clearing initialized rebuilds the geometry for the new board.
        this.board = board;
        this.initialized = false;
    }
}
