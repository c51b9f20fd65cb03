/*
 * Plain data holder that pairs two frame ids, each with an alpha and an affine transform.
 */
package com.beltevik.fyuse;

public class BlendingInformation {
    float alpha_0;
    float alpha_1;
    int frame_id_0;
    int frame_id_1;
    CGHelpers.CGAffineTransform transform_0;
    CGHelpers.CGAffineTransform transform_1;
};
