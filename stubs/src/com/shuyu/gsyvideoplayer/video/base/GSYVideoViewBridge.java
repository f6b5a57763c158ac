// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge): the
// player manager as the app reads it.
package com.shuyu.gsyvideoplayer.video.base;

public interface GSYVideoViewBridge {
    long getCurrentPosition();
}
