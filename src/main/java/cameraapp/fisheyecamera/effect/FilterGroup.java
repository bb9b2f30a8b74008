/*
 * Chains filters through off-screen textures. onOutputSizeChanged makes one frame buffer and
 * texture for each filter except the last, and draw feeds each pass's output to the next pass as
 * its input. The group builds no program of its own, because onInit only initialises the members.
 * Both init and onOutputSizeChanged must run before the first draw, since draw uses the frame
 * buffers.
 */
package cameraapp.fisheyecamera.effect;

import android.opengl.GLES20;
import cameraapp.fisheyecamera.render.TextureLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters in order: each one draws into a frame buffer that the next one reads, and the
 * last one draws to the current target.
 */
public class FilterGroup extends EffectParam {

	// Frame buffer textures are not flipped, so later passes read them with plain coordinates.
	private static final float[] FRAME_BUFFER_COORDINATES = { 0, 0, 1, 0, 0, 1, 1, 1 };

	protected List<EffectParam> filters;

	/**
	 * put leaves the position at the end; EffectParam.draw rewinds the buffer before using it.
	 */
	private final FloatBuffer frameBufferCoordinates = ByteBuffer
			.allocateDirect(FRAME_BUFFER_COORDINATES.length * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(FRAME_BUFFER_COORDINATES);
	private int[] frameBuffers;
	private int[] frameBufferTextures;

	public FilterGroup() {
		this(null);
	}

	public FilterGroup(List<EffectParam> filters) {
		// A list passed in is used as it is, not copied, so later changes to it change the group.
		this.filters = filters == null ? new ArrayList<EffectParam>() : filters;
	}

	public void addFilter(EffectParam filter) {
		filters.add(filter);
	}

	@Override
	public void onInit() {
		for (EffectParam filter : filters)
			filter.init();
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);

		// Each filter except the last gets a buffer, so at least one filter is needed; three
		// filters get two buffers.
		frameBuffers = new int[filters.size() - 1];
		frameBufferTextures = new int[filters.size() - 1];
		GLES20.glGenFramebuffers(frameBuffers.length, frameBuffers, 0);
		for (int i = 0; i < frameBuffers.length; i++) {
			// createTexture leaves the texture bound, so this null-data upload gives it empty
			// width x height storage for the frame buffer to draw into.
			frameBufferTextures[i] = TextureLoader.createTexture();
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
		}
		// Binding 0 restores the default frame buffer before the members see the new size.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		for (EffectParam filter : filters)
			filter.onOutputSizeChanged(width, height);
	}

	@Override
	public void draw(int texture, FloatBuffer vertices, FloatBuffer textureCoordinates) {
		int input = texture;
		for (int i = 0; i < filters.size(); i++) {
			boolean last = i == filters.size() - 1;
			if (!last) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
				// Clearing to transparent keeps the previous frame from showing where a pass draws
				// nothing.
				GLES20.glClearColor(0, 0, 0, 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			// Only the first pass uses the caller's coordinates, which crop and turn the source;
			// the frame buffers already hold that result. With three filters, pass 0 reads the
			// source into buffer 0, pass 1 reads buffer 0 into buffer 1, and pass 2 reads buffer 1
			// into the default frame buffer, which is bound again after each earlier pass.
			filters.get(i).draw(input, vertices, i == 0 ? textureCoordinates : frameBufferCoordinates);
			if (!last) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				input = frameBufferTextures[i];
			}
		}
	}

	public void selectTab(int selectedTab) {
		for (EffectParam filter : filters)
			filter.onTabSelected(selectedTab);
	}
}
