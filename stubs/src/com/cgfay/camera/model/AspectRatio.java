// Stand-in for CainCamera (com.cgfay.camera.model.AspectRatio): preview aspect ratios.
package com.cgfay.camera.model;

public enum AspectRatio {
    Ratio_16_9
}
