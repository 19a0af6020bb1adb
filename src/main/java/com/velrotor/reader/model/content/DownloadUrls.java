/*
 * Copies the reason and five url templates out of an authentication response into public mutable
 * fields at construction.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

/**
 * The url templates of a download, taken from the authentication response. "[PAGE]" in them
 * stands for the page number.
 */
public class DownloadUrls {

    public String mReason;
    public String mTeaserUrl;
    public String mVectorUrl;
    public String mBackdropUrl;
    public String mBackdropWebpUrl;
    public String mArchiveUrl;

    public DownloadUrls(AuthenticateResponse response) {
        // Each value is read from the response once, here; later reads of these fields do not go
        // back to the response.
        mReason = response.getReason();
        mTeaserUrl = response.getTeaser();
        mVectorUrl = response.getVector();
        mBackdropUrl = response.getBackdrop();
        mBackdropWebpUrl = response.getWebpBackdrop();
        mArchiveUrl = response.getArchive();
    }
}
