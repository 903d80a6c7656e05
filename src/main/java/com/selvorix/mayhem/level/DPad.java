/*
 * Turns a touch position into stick offsets and scaled movement output for an on-screen pad.
 * layout sizes the pad from the static view size and sets the centre and travel limit. onTouch and
 * update clamp the stick to a square or a circle, run computeOutput, and pass outX and outY to the
 * listener. startReturn sets up a five-step return to the centre and reports the release. layout
 * must run before any input, since maxOffset stays 0 until then and pins the stick to the centre.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.render.Asset;

public final class DPad
{

	
	public static boolean enabled = true;
	
    public static int buttonSize;
    public static int viewWidth;
    public static int viewHeight;
    public boolean pressed;
    private int deadZone;
    public int centerX;
    public int centerY;
    private int maxOffset;
    public float stickX;
    public float stickY;
    private int stickWidth;
    private int stickHeight;
    
    private float threshold;

    private int outputMode;
    private boolean releaseEnabled;
    public float smoothing;
    private boolean invertY;
    public int inputMode;
    private int scaledX;
    private int scaledY;
    public int outX;
    public int outY;
    public DPadListener listener;
    private int knobSize;
    private int knobRadius;
    protected boolean useFloating;
    public float dampening;
    public double velX;
    public double velY;
    public int stepCount;
    public int totalSteps;
    public boolean animating;
    public Asset dpadImages[];
    public Asset joyImages[];
    public int pointerId;
    public int offsetX;
    public int offsetY;
    public boolean held;
    private final boolean legacy;
    private float lastX;
    private float lastY;
    public Marker sink;
    public double angleDeg;
    private float maxOutput;

    private void init()
    {
    
        deadZone = 10;
        maxOutput = 150F;
        threshold = 0.1F;
        smoothing = 0.4F;
        invertY = false;
        // inputMode is still 0 when the constructor calls this, so outputMode always becomes 0
        // here.
        if(inputMode <= 1)
            outputMode = 0;
        releaseEnabled = true;
        // Fills both image arrays with sprites named dpad0 to dpad4 and joy0 and joy1, so the
        // constructor must size the arrays before calling this.
        for(int i = 0; i < dpadImages.length; i++)
            dpadImages[i] = Scene.loadSprite((new StringBuilder("dpad")).append(i).toString());

        for(int j = 0; j < joyImages.length; j++)
            joyImages[j] = Scene.loadSprite((new StringBuilder("joy")).append(j).toString());

    }

    public final void layout()
    {
        // Scales to a 552-pixel reference height: at viewHeight 552 the pad is 140 and buttonSize
        // 80, with the pad capped by viewWidth. With viewWidth 800 the centre is (400, 276), the
        // knob is 35 and maxOffset is 276 - 35 = 241.
        int i = (int)((com.selvorix.mayhem.level.DPad.viewHeight / 552F) * 140F);
        int j = Math.min(com.selvorix.mayhem.level.DPad.viewWidth, i);
        buttonSize = (int)((com.selvorix.mayhem.level.DPad.viewHeight / 552F) * 80F);
        stickWidth = j;
        stickHeight = j;
        centerX = com.selvorix.mayhem.level.DPad.viewWidth / 2;
        centerY = com.selvorix.mayhem.level.DPad.viewHeight / 2;
        if(useFloating)
            centerX = com.selvorix.mayhem.level.DPad.viewWidth - j / 2;
        knobSize = (int)(j * 0.25D);
        knobRadius = knobSize;
        maxOffset = Math.min(centerX, centerY) - knobRadius;
    }

    private void clampStick()
    {
        stickX = Math.max(Math.min(stickX, maxOffset), -maxOffset);
        stickY = Math.max(Math.min(stickY, maxOffset), -maxOffset);
    }

    private void clampToCircle()
    {
        // Pulls an overlong offset back onto the maxOffset circle, keeping its direction and
        // truncating to whole pixels: (300, 400) with maxOffset 241 has length 500 and becomes
        // (144, 192).
        float f = stickX;
        float f1 = stickY;
        double d = Math.sqrt(f * f + f1 * f1);
        if(d > maxOffset)
        {
            stickX = (int)((f / d) * maxOffset);
            stickY = (int)((f1 / d) * maxOffset);
        }
    }

    public final void onTouch(float f, float f1)
    {
        // Offsets are measured from the centre shifted by offsetX and offsetY. Only inputMode 1
        // clamps to a circle here, while update clamps to a square only for inputMode 0.
        stickX = f - centerX - offsetX;
        stickY = f1 - centerY - offsetY;
        if(inputMode == 1)
            clampToCircle();
        else
            clampStick();
        computeOutput();
        // The listener is told on every touch, and lastX and lastY are reset so that update
        // measures change from this point.
        lastX = stickX;
        lastY = stickY;
        if(listener != null)
            listener.onMove(outX, outY);
    }

    public final void update()
    {
        if(inputMode == 0)
            clampStick();
        else
            clampToCircle();
        computeOutput();
        if(listener != null)
        {
            // The listener only hears about moves of at least threshold (0.1 pixels) on either
            // axis since its last call.
            boolean flag = Math.abs(stickX - lastX) >= threshold;
            boolean flag1 = Math.abs(stickY - lastY) >= threshold;
            if(flag || flag1)
            {
                lastX = stickX;
                lastY = stickY;
                listener.onMove(outX, outY);
            }
        }
    }

    private void computeOutput()
    {
        // Maps stick travel to plus or minus maxOutput (150), and the Y flip makes an upward drag
        // positive. Stick (241, -120) with maxOffset 241 gives scaled (150, 74); mode 0 outputs
        // that, mode 1 outputs (74 + 37, 74 - 37) = (111, 37), clamped to 150. Other modes leave
        // the last output.
        scaledX = (int)((stickX / maxOffset) * maxOutput);
        scaledY = (int)((stickY / maxOffset) * maxOutput);
        if(!invertY)
            scaledY *= -1;
        if(outputMode == 0)
        {
            outX = scaledX;
            outY = scaledY;
        } else
        if(outputMode == 1)
        {
            outX = scaledY + scaledX / 4;
            outY = scaledY - scaledX / 4;
            if(outX < -maxOutput)
                outX = (int)-maxOutput;
            if(outX > maxOutput)
                outX = (int)maxOutput;
            if(outY < -maxOutput)
                outY = (int)-maxOutput;
            if(outY > maxOutput)
                outY = (int)maxOutput;
        }
    }

    public final void startReturn()
    {
        if(releaseEnabled)
        {
            animating = true;
            totalSteps = 5;
            // Per-step velocity that covers the offset in totalSteps steps: stickX 100 gives velX
            // -20.
            velX = (0.0F - stickX) / totalSteps;
            velY = (0.0F - stickY) / totalSteps;
            stepCount = 0;
            if(listener != null)
                listener.onRelease();
        }
    }

    public DPad()
    {
        legacy = false;
        pointerId = -1;
        useFloating = false;
        held = false;
        dpadImages = new Asset[5];
        joyImages = new Asset[2];
        init();
    }
}
