package cameraapp.fisheyecamera.effect;

/**
 * Values shared by the filters and the renderer. The scales keep the fisheye circle round on the
 * drawn image; isRendererReady turns true once the renderer has its GL surface.
 */
public class FilterConstants {

	public static float verticalScale = 1;
	public static float horizontalScale = 1;

	public static boolean isRendererReady;

	private static OnRendererReady listener;

	public interface OnRendererReady {
		void onRendererReady();
	}

	// Called back at once when the renderer is already ready.
	public static void setOnRendererReady(OnRendererReady onRendererReady) {
		listener = onRendererReady;
		if (isRendererReady)
			onRendererReady.onRendererReady();
	}

	public static void rendererReady() {
		isRendererReady = true;
		if (listener != null)
			listener.onRendererReady();
	}
}
