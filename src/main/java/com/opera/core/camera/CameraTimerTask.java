/*
 * A TimerTask that closes the Camera passed at construction when the timer runs it.
 */
package com.opera.core.camera;

import java.util.TimerTask;

class CameraTimerTask extends TimerTask
{

    private Camera camera;

    public CameraTimerTask(Camera cam)
    {
        camera = cam;
    }

    @Override
    public void run()
    {
        camera.closeCamera();
    }

}
