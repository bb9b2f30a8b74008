package cameraapp.fisheyecamera.render.control;

import cameraapp.fisheyecamera.effect.EffectParam;

/**
 * Turns seek bar progress 0..100 into the filter's value -1..1: 50 gives 0, 75 gives 0.5.
 */
public class FilterSeekController
{
    private final EffectParam filter;

    public FilterSeekController(EffectParam filter)
    {
        this.filter = filter;
    }

    public void setProgress(int progress)
    {
        filter.setParameter((progress - 50) / 50f);
    }
}
