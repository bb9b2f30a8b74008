/*
 * init runs onInit to link the program and look up its locations, sets enabled, then calls
 * onInitialized for subclass values. Subclasses that read locations must do so after super.onInit,
 * when the program exists. draw makes the program current, runs the queued writes oldest first so
 * a later write to the same uniform wins, writes bcg_color, binds the input texture and the shared
 * second texture where the shader has one, and draws a four-vertex strip. setEnabled(false) is how
 * callers ask for init to run again.
 */
package cameraapp.fisheyecamera.effect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.widget.SeekBar;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.render.TextureLoader;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL ES 2 filter. Its program is built on the GL thread by init(); uniform writes wait in a queue
 * until the program is next in use. parameter runs from -1 to 1.
 */
public class EffectParam {

	/**
	 * The pass-through pair sends position straight to clip space and samples the texture
	 * unchanged; the no-argument constructor uses it.
	 */
	public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
	public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main()\n{\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

	// The sketch tiles, bound as inputImageTexture2 where a shader reads it.
	public static Bitmap textureBitmap;

	public float parameter;
	public float initialParameter;
	/**
	 * False until init has run; CameraRenderer runs init again before its next draw when it finds
	 * this false.
	 */
	public boolean enabled;

	/**
	 * The last size given to onOutputSizeChanged; zero until then.
	 */
	protected int outputWidth;
	protected int outputHeight;

	private final String vertexShader;
	private final String fragmentShader;
	/**
	 * Filled by any thread through runOnDraw and drained by draw on the GL thread, so both sides
	 * take its lock.
	 */
	private final LinkedList<Runnable> pendingWrites = new LinkedList<Runnable>();
	private int program;
	private int positionLocation;
	private int textureCoordinateLocation;
	private int inputTextureLocation;
	private int inputTexture2Location;
	private int backgroundColorLocation;
	private int texture2;

	public EffectParam() {
		this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
	}

	public EffectParam(String vertexShader, String fragmentShader) {
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
	}

	/**
	 * Order matters: onInitialized uses the locations found by onInit, and its writes are only
	 * queued, so they reach the program at the next draw.
	 */
	public void init() {
		onInit();
		enabled = true;
		onInitialized();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void onInit() {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only logged; the lookups below then give -1, and GL ignores uniform
		// writes to location -1.
		if (status[0] == 0)
			Log.e("EffectParam", "link failed: " + GLES20.glGetProgramInfoLog(program));

		positionLocation = GLES20.glGetAttribLocation(program, "position");
		textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
		inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		inputTexture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		backgroundColorLocation = GLES20.glGetUniformLocation(program, "bcg_color");
		// Only shaders that declare inputImageTexture2 get the second texture. createTexture
		// leaves it bound, so texImage2D uploads textureBitmap into it, which means
		// TextureLoader.load must have run before init.
		if (inputTexture2Location != -1) {
			texture2 = TextureLoader.createTexture();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
		}
	}

	// Subclasses write their stored values here, once the uniform locations are known.
	public void onInitialized() {
	}

	/**
	 * Returns the shader even when compilation fails, after logging the reason; linking it then
	 * fails too.
	 */
	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			Log.e("EffectParam", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	public int getProgram() {
		return program;
	}

	public void onOutputSizeChanged(int width, int height) {
		outputWidth = width;
		outputHeight = height;
	}

	protected void runOnDraw(Runnable write) {
		synchronized (pendingWrites) {
			pendingWrites.add(write);
		}
	}

	/**
	 * The location is fixed when this is called, so call it after onInit has looked the location
	 * up.
	 */
	protected void setFloat(final int location, final float value) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLES20.glUniform1f(location, value);
			}
		});
	}

	protected void setPoint(final int location, final PointF point) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLES20.glUniform2f(location, point.x, point.y);
			}
		});
	}

	/**
	 * glUseProgram comes first because glUniform calls act on the program in use; the queued
	 * writes follow it.
	 */
	public void draw(int texture, FloatBuffer vertices, FloatBuffer textureCoordinates) {
		GLES20.glUseProgram(program);
		synchronized (pendingWrites) {
			while (!pendingWrites.isEmpty())
				pendingWrites.removeFirst().run();
		}
		// The background colour is one for the whole app, so every filter draws with the current one.
		GLES20.glUniform4fv(backgroundColorLocation, 1, rgba(ShareImageActivity.backgroundColor), 0);

		// Rewinding is needed because glVertexAttribPointer reads from the buffer's current
		// position; each vertex is two tightly packed floats.
		vertices.position(0);
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(positionLocation);
		textureCoordinates.position(0);
		GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0,
				textureCoordinates);
		GLES20.glEnableVertexAttribArray(textureCoordinateLocation);

		// The input goes on unit 0 and a second texture on unit 1; unit 0 is made active again so
		// later binds do not replace the second texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(inputTextureLocation, 0);
		if (inputTexture2Location != -1) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
			GLES20.glUniform1i(inputTexture2Location, 1);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}

		// Four vertices drawn as a strip make the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
	}

	public void setParameter(float parameter) {
		this.parameter = parameter;
	}

	/**
	 * Maps -1..1 to 0..100, truncating: 0.5 gives 75 and -1 gives 0.
	 */
	public void updateSeekBar(SeekBar seekBar) {
		seekBar.setProgress((int) ((parameter + 1) * 50));
	}

	public void bindSeekBar(SeekBar seekBar) {
		updateSeekBar(seekBar);
	}

	// The colour handed in is ShareImageActivity.backgroundColor, which draw() writes every frame,
	// so no filter keeps one of its own.
	public void processShare(int color) {
	}

	// Colour 0 (no background) gives 0,0,0,0.
	private static float[] rgba(int color) {
		// The colour's own alpha is not used, so every other colour is drawn opaque: Color.RED
		// gives 1, 0, 0, 1.
		return color == Color.TRANSPARENT ? new float[4] : new float[] { Color.red(color) / 255f,
				Color.green(color) / 255f, Color.blue(color) / 255f, 1 };
	}

	/**
	 * Hook that FilterGroup.selectTab calls on each member; it does nothing here.
	 */
	public void onTabSelected(int selectedTab) {
	}
}
