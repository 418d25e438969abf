package com.pelvemex.tps;

/**
 * When upload() is called on UploadClient, clients can add listeners to track its progress.
 *
 */
public interface UploadProgressListener
{
    /**
     * Callbacks run on the thread that called upload(). On the paths after the request is sent,
     * uploadEnded follows uploadStarting whether the request succeeds or fails.
     */
    public void uploadStarting();
    public void transferred(long num);
    public void uploadEnded();
}
