/*
 * Builds a two-stage filter group from two vertex and fragment shader pairs, added in the order
 * given.
 */
package cameraapp.fisheyecamera.effect;


public class DualInputFilter extends FilterGroup {

	public DualInputFilter(String vs0, String fs0, String vs1, String fs1) {
		super(null);

		addFilter(new EffectParam(vs0, fs0));
		addFilter(new EffectParam(vs1, fs1));
	}
}
