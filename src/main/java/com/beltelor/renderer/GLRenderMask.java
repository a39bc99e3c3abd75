/*
 * Draws a texture-mapped mask over a tracked face with OpenGL ES 2.0. The constructor builds one
 * shader program per filter in the given list, keeping programs and filters in parallel by index,
 * and switchImageFilter picks which pair drawMask uses. On each drawMask call, the mask PNG is
 * reloaded into a GL texture when the renderer reports a new path. The landmark points are then
 * converted to clip space, paired with fixed texture coordinates and drawn with a fixed triangle
 * list. Both construction and drawing need a current GL context on the calling thread.
 */
package com.beltelor.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.beltelor.filter.GPUImageFilter;
import com.beltelor.filter.GPUImageUtils;
import com.beltelor.gl.Mesh;
import com.beltelor.gl.UlsRenderer;
import com.beltelor.glassestryon.FilterEnum;
import com.beltelor.glassestryon.utils.glUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class GLRenderMask {

    /**
     * Program bound by drawMask; set to the first program at construction and replaced by
     * switchImageFilter.
     */
    int  _warper = 0;
    /**
     * Sized by the number of FilterEnum constants, so the list passed to the constructor can have
     * at most that many entries; slot i holds the program built for entry i of filterEnumList.
     */
    int [] _programs = new int[FilterEnum.values().length];
    /**
     * GL buffer names created in initialise; each call to initialise generates new ones, so the
     * names kept here are those from the last filter built.
     */
    private int _vertexDataBuffer;
    private int _elementIndicesBuffer;
    /**
     * Uniform locations for matrix, inputImageTexture and scaling, in that order; initialise
     * replaces this array for every program it builds, so the locations kept are those of the last
     * program.
     */
    private int  [] _simpleUniforms = new int[1];
    /**
     * Texture name for the mask image; created in initialise with a 1x1 placeholder and filled by
     * drawMask whenever the mask path changes.
     */
    private int [] _texture = new int[1];	// mask
    /**
     * Decoded mask images; drawMask loads and uploads slot 0. Being static, the array is shared by
     * all instances and replaced by each new constructor call.
     */
    private static Mat[] mMask;
    /**
     * Path of the mask currently in the texture, compared in drawMask to decide whether to reload.
     */
    private String curMaskPath = "";
    /**
     * Filters created in initPrograms, in the same order as _programs, so one index selects both.
     */
    List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

    List<FilterEnum> filterEnumList = new ArrayList<>();
    Context context;

    // The triangulation (only for face currently)
    short[] faceTriangles = new short[] {
            0,1,36,15,16,45,0,17,36,16,26,45,17,18,37,25,26,44,17,36,37,26,44,45,18,19,38,24,25,43,18,37,38,25,43,44,
            19,20,38,23,24,43,20,21,39,22,23,42,20,38,39,23,42,43,21,22,27,21,27,39,22,27,42,27,28,42,27,28,39,28,42,
            47,28,39,40,1,36,41,15,45,46,1,2,41,14,15,46,28,29,40,28,29,47,2,40,41,14,46,47,2,29,40,14,29,47,2,3,29,
            13,14,29,29,30,31,29,30,35,3,29,31,13,29,35,30,32,33,30,33,34,30,31,32,30,34,35,3,4,31,12,13,35,4,5,48,
            11,12,54,5,6,48,10,11,54,6,48,59,10,54,55,6,7,59,9,10,55,7,58,59,9,55,56,8,57,58,8,56,57,7,8,58,8,9,56,4,
            31,48,12,35,54,31,48,49,35,53,54,31,49,50,35,52,53,31,32,50,34,35,52,32,33,50,33,34,52,33,50,51,33,51,52,
            48,49,60,49,60,50,50,60,61,50,51,61,51,52,61,61,62,52,52,53,62,53,54,62,54,55,63,55,56,63,56,63,64,56,57,
            64,64,65,57,57,58,65,58,59,65,48,59,65,36,37,41,37,38,41,41,40,38,38,39,40,42,43,47,43,46,47,43,44,46,44,
            45,46,48,60,65,60,64,65,60,61,64,61,62,64,62,63,64,62,63,54,17,18,86,86,17,97,97,17,0,18,86,87,87,88,18,
            88,18,19,88,89,19,89,19,20,89,90,20,90,20,21,90,91,21,91,21,22,91,92,22,92,22,23,93,92,23,93,23,24,94,93,
            24,94,24,25,95,94,25,96,95,25,96,25,26,96,26,98,98,26,16
    };

    /**
     * One (u, v) coordinate per landmark, 99 pairs, placing each vertex in the mask image;
     * drawMask reads pair i for shape point i, and faceTriangles refers to vertex indices 0
     * through 98, so both arrays describe the same 99-point layout.
     */
    float[] texPoints = new float[] {
            0.11992f, 0.51941f,
            0.13929f, 0.58381f,
            0.16012f, 0.65935f,
            0.18406f, 0.72240f,
            0.23171f, 0.78727f,
            0.26790f, 0.83173f,
            0.33323f, 0.87051f,
            0.40380f, 0.90998f,
            0.48632f, 0.92336f,
            0.58474f, 0.91134f,
            0.65139f, 0.87550f,
            0.71593f, 0.82355f,
            0.76201f, 0.77048f,
            0.79716f, 0.70449f,
            0.81902f, 0.64347f,
            0.83362f, 0.57541f,
            0.84480f, 0.50285f,
            0.22200f, 0.36934f,
            0.23400f, 0.35714f,
            0.31000f, 0.36411f,
            0.37200f, 0.37805f,
            0.42200f, 0.39895f,
            0.55000f, 0.39895f,
            0.60000f, 0.37805f,
            0.66200f, 0.36411f,
            0.73800f, 0.35714f,
            0.75000f, 0.36934f,
            0.48424f, 0.47631f,
            0.48554f, 0.52462f,
            0.48527f, 0.57089f,
            0.48527f, 0.62056f,
            0.42723f, 0.65412f,
            0.45299f, 0.66321f,
            0.48397f, 0.66615f,
            0.51261f, 0.66434f,
            0.54100f, 0.65639f,
            0.27129f, 0.46451f,
            0.30461f, 0.44366f,
            0.35017f, 0.44615f,
            0.38089f, 0.47178f,
            0.34834f, 0.48267f,
            0.30619f, 0.48174f,
            0.58551f, 0.47338f,
            0.61440f, 0.44615f,
            0.66229f, 0.44274f,
            0.69718f, 0.46385f,
            0.66439f, 0.48242f,
            0.62091f, 0.48221f,
            0.35200f, 0.73868f,
            0.40800f, 0.72300f,
            0.44400f, 0.70906f,
            0.48600f, 0.71603f,
            0.52800f, 0.70906f,
            0.56400f, 0.72300f,
            0.61400f, 0.73868f,
            0.58600f, 0.77700f,
            0.54400f, 0.79965f,
            0.48600f, 0.80488f,
            0.42800f, 0.79965f,
            0.38600f, 0.77700f,
            0.42200f, 0.73868f,
            0.48600f, 0.73868f,
            0.55000f, 0.73868f,
            0.55600f, 0.76307f,
            0.48600f, 0.77003f,
            0.41600f, 0.76307f,
            0.03357f, 0.52508f,
            0.04814f, 0.60423f,
            0.07158f, 0.66956f,
            0.10854f, 0.72807f,
            0.16661f, 0.79181f,
            0.22102f, 0.84194f,
            0.30589f, 0.88185f,
            0.40380f, 0.90998f,
            0.94376f, 0.50512f,
            0.92737f, 0.57654f,
            0.90756f, 0.64347f,
            0.87919f, 0.70903f,
            0.83623f, 0.77161f,
            0.76541f, 0.82922f,
            0.69696f, 0.87437f,
            0.59125f, 0.91247f,
            0.84480f, 0.50171f,
            0.12471f, 0.31231f,
            0.22624f, 0.28441f,
            0.28691f, 0.26920f,
            0.15000f, 0.29268f,
            0.20400f, 0.25610f,
            0.26600f, 0.22648f,
            0.33600f, 0.20209f,
            0.40600f, 0.18990f,
            0.48600f, 0.18467f,
            0.56600f, 0.18990f,
            0.63600f, 0.20209f,
            0.70600f, 0.22648f,
            0.76800f, 0.25610f,
            0.82200f, 0.29268f,
            0.11396f, 0.40604500f,
            0.85800f, 0.40604500f
    };

    /**
     * Allocates the mask Mats, stores the filter list and then builds every program, so it must
     * run on the thread that owns the GL context.
     */
    public GLRenderMask(Context context, List<FilterEnum> filterEnumList) {
        mMask = new Mat[2];
        mMask[0] = new Mat( );
        mMask[1] = new Mat( );
        this.context = context;
        this.filterEnumList = filterEnumList;
        initPrograms();
    }

    // Draw function
    public void drawMask(float[] shape, float[] quality, float radiusScale, int iOrientation, int w, int h) {
        glUtils.checkGLError("Drawing mask");
        // The mask path is fetched from the renderer on every call; when it is null nothing is
        // drawn and no GL state is touched.
        String sMaskFile = UlsRenderer.getMaskFile( );
        if (sMaskFile != null) {
            // Reload and re-upload only when the path is not the same String reference as the one
            // stored last.
            if (curMaskPath != sMaskFile && sMaskFile != null) {
                loadPngFile(sMaskFile, mMask[0]);
                curMaskPath = sMaskFile;

                byte[] tmpData = new byte[mMask[0].cols() * mMask[0].rows() * 4 * 2 ];//前面乘4表示1个像素4个byte，后面的2表示预留度
                // After loadPngFile the Mat holds four bytes per pixel, so a 256x256 mask fills
                // the first 262144 bytes of this array.
                mMask[0].get(0, 0, tmpData);
                ByteBuffer textureBuffer = ByteBuffer.wrap(tmpData);
                textureBuffer.position(0);

                GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
                // Uploads the whole mask at its own size, replacing the 1x1 placeholder from
                // initialise; width is the Mat's column count and height its row count.
                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                        mMask[0].cols(),
                        mMask[0].rows(),
                        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        textureBuffer );
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

                glUtils.checkGLError("load texture 3");
            }

            // Each landmark is an (x, y) pixel pair; vno must not exceed 99, the number of
            // texPoints pairs, or the texPoints lookup below runs past the end of that array.
            int vno = shape.length/2; // number of vertices

            GLES20.glEnable(GLES20.GL_BLEND);
            // Blending computes destination = source + destination * (1 - source alpha), which
            // suits colours already multiplied by their alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glUseProgram( _warper );

            // R
            float[] m = new float[16];
            Matrix.setIdentityM(m, 0);
            // Rotation about the z axis by iOrientation degrees, used as the model part of the
            // model-view-projection matrix.
            Matrix.rotateM(m, 0, iOrientation, 0, 0, 1.0f);

            // The current filter's hook runs with its program already bound and before the matrix
            // uniform is set.
            currFilter.onDrawArraysPre();
            Matrix.setIdentityM(Mesh.mMVPMatrix, 0);
            // Builds MVP = projection * view * rotation in the static Mesh.mMVPMatrix, so any
            // other reader of that array sees this frame's value afterwards.
            Matrix.multiplyMM(Mesh.mMVPMatrix, 0, Mesh.mViewMatrix, 0, m, 0);
            Matrix.multiplyMM(Mesh.mMVPMatrix, 0, Mesh.mProjectionMatrix, 0, Mesh.mMVPMatrix, 0);
            // Uses the matrix location kept from the last initialise call.
            GLES20.glUniformMatrix4fv(_simpleUniforms[0], 1, false, Mesh.mMVPMatrix, 0);

            // Five floats per vertex: x, y, z, then u, v.
            FloatBuffer vertex_points = glUtils.createFloatBuffer(vno * 5);
            float vx, vy;
            for( int i = 0; i < vno; i++ )
            {
                vx =  shape[ i * 2 + 0 ];
                // Maps pixel x in [0, w] to clip space [-1, 1]: with w = 480, x = 0 gives -1, x =
                // 240 gives 0 and x = 480 gives 1; y is mapped the same way with h, and neither
                // axis is flipped.
                vx = 2.0f * vx / w - 1.0f;
                vy = 1.0f * (2.0f * shape[ i * 2 + 1 ] / h - 1.0f);
                vertex_points.put( vx );
                vertex_points.put( vy );
                vertex_points.put( 1.0f );
                vertex_points.put( texPoints[ i * 2 + 0 ] );
                vertex_points.put( texPoints[ i * 2 + 1 ] );
            }
            vertex_points.position( 0 );
            ShortBuffer indice_points = glUtils.createShortBuffer(faceTriangles);

            // Points the sampler uniform at texture unit 0, where the mask is bound just below.
            GLES20.glUniform1i( _simpleUniforms[ 1 ], 0 );

            GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexDataBuffer);
            // Vertices are streamed each frame because the landmarks move; the size is floats
            // times 4 bytes, so 99 vertices * 5 floats * 4 = 1980 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertex_points.capacity() * 4, vertex_points, GLES20.GL_STREAM_DRAW );
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _elementIndicesBuffer);
            // Each short index takes 2 bytes.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indice_points.capacity() * 2, indice_points, GLES20.GL_STATIC_DRAW);

            GLES20.glEnableVertexAttribArray(kPositionAttribute);
            GLES20.glEnableVertexAttribArray(kTex0CoordAttribute);
            // The stride is 20 bytes (5 floats): position reads 3 floats at offset 0 and the
            // texture coordinate reads 2 floats at offset 12. Both locations match those bound to
            // the names position and textureCoord in initialise.
            GLES20.glVertexAttribPointer(kPositionAttribute, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
            GLES20.glVertexAttribPointer(kTex0CoordAttribute, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

            glUtils.checkGLError("Drawing shape");
            // The count is the index total rounded down to a whole number of triangles.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, faceTriangles.length/3*3, GLES20.GL_UNSIGNED_SHORT, 0);
            glUtils.checkGLError("Drawing ");

            // Everything enabled or bound for this draw is released afterwards, so later GL code
            // starts with no program, buffers or texture bound and with blending off.
            GLES20.glDisableVertexAttribArray(kPositionAttribute);
            GLES20.glDisableVertexAttribArray(kTex0CoordAttribute);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glUseProgram(0);
            glUtils.checkGLError("Unbinding after drawing shape");

            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * 切换图层处理
     */
    GPUImageFilter currFilter;
    /**
     * index must be a valid position in filters; program and filter are switched together, so
     * drawMask calls the hook of the filter whose program it binds.
     */
    public void switchImageFilter(int index) {
        _warper = _programs[index];
        currFilter = filters.get(index);
    }

    // Create one shader program per filter
    private void initPrograms( ) {
        // Builds programs in list order, so index i in _programs and filters refers to entry i of
        // filterEnumList; the list must not be empty, since element 0 is selected afterwards.
        for (int i = 0; i < filterEnumList.size(); i++) {
            GPUImageFilter img = GPUImageUtils.getImageFilter(context,filterEnumList.get(i));
            Log.e("MENG", filterEnumList.get(i).toString());
            _programs[i] = initialise(img);
            filters.add(img);
        }
        _warper = _programs[0];
        currFilter = filters.get(0);
    }

    /**
     * Links the filter's mask shaders with fixed attribute locations and looks up three uniforms.
     * It then sets initial uniform values and creates the buffers and placeholder texture that
     * drawMask uses.
     */
    private int initialise( GPUImageFilter img) {
        String[] sAttributes = new String[] {"position", "textureCoord"};
        int[] iAttribLoc = new int[] {kPositionAttribute, kTex0CoordAttribute};
        // Order matters: drawMask reads index 0 as the matrix and index 1 as the sampler, and
        // index 2 is the scaling set below.
        String[] sUniformNames = {"matrix", "inputImageTexture", "scaling"};
        _simpleUniforms = new int[sUniformNames.length];

        int resultProgram = 0;
        if (resultProgram != 0)
            GLES20.glDeleteProgram(resultProgram);

        resultProgram = glUtils.createProgram(img.getVertexShaderMask(), img.getFragmentShaderMask(),
                sAttributes, iAttribLoc, sUniformNames, _simpleUniforms );
        img.init(resultProgram);

        // A non-positive handle means program creation failed, and construction stops with an
        // exception.
        if ( resultProgram <= 0 ) {
            throw new RuntimeException("Error creating point drawing program");
        }

        glUtils.checkGLError("Creating point drawer");

        // The program must be in use for the glUniform calls below to apply to it.
        GLES20.glUseProgram(resultProgram);

        // R
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        // The initial matrix is a 90 degree rotation about z; drawMask overwrites it each frame
        // with the orientation it is given.
        Matrix.rotateM(m, 0, 90.0f, 0, 0, 1.0f);

        GLES20.glUniformMatrix4fv(_simpleUniforms[0], 1, false, m, 0);	// matrix
        GLES20.glUniform1f(_simpleUniforms[2], 1.f);	// scaling
        glUtils.checkGLError("glUniform1f");

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        _vertexDataBuffer = buffers[0];
        glUtils.checkGLError("Creating point vertexdatabuffer");

        buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        _elementIndicesBuffer = buffers[0];
        glUtils.checkGLError("Creating point triangle indices");

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexDataBuffer);

        GLES20.glVertexAttribPointer(kPositionAttribute, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glEnableVertexAttribArray(kPositionAttribute);
        glUtils.checkGLError("kPositionAttribute");

        GLES20.glVertexAttribPointer(kTex0CoordAttribute, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);
        GLES20.glEnableVertexAttribArray(kTex0CoordAttribute);
        glUtils.checkGLError("kTex0CoordAttribute");

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _elementIndicesBuffer);
        glUtils.checkGLError("_elementIndicesBuffer");

        GLES20.glGenTextures( 1, _texture, 0 );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[ 0 ] );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        // A 1x1 RGBA image with no data gives the texture storage until drawMask uploads the real
        // mask; with nearest filtering and edge clamping no mipmaps are needed, so the texture can
        // be sampled at any size.
        GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                1,		1,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                null );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Line width affects only line primitives, not the triangles drawn in this class.
        GLES20.glLineWidth( 3.0f );

        glUtils.checkGLError("init");

        return resultProgram;
    }

    /**
     * Attribute locations bound at link time and reused by drawMask, so both sides agree without
     * querying the program.
     */
    private final static int kPositionAttribute = 1;
    private final static int kTex0CoordAttribute = 2;


    /**
     * Decodes the file as ARGB_8888 and fills mat with a four-channel RGBA image through OpenCV's
     * bitmapToMat. If decoding returns null, mat keeps its previous contents.
     */
    private static void loadPngFile(String sFilePath, Mat mat) {
        File file = new File( sFilePath );
        BitmapFactory.Options options = new BitmapFactory.Options( );
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);

        if(bmp != null) {
            Bitmap tmpbmp;
            android.graphics.Matrix m = new android.graphics.Matrix( );
            m.preScale( 1.f, -1.f ); // vertical flip
            tmpbmp = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true );
            mat.create(tmpbmp.getHeight( ), tmpbmp.getWidth(), CvType.CV_8U);
            Utils.bitmapToMat( bmp, mat );
            // Both bitmaps are recycled once their pixels have been copied into the Mat.
            bmp.recycle();
            tmpbmp.recycle( );
        }
    }
}
