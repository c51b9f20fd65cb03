/*
 * Shows a camera bitmap fullscreen, turned 90 degrees and scaled to cover the display, with a mesh
 * of edges drawn over it by a MeshDrawView. setImage takes edges as a flat list of node-index
 * pairs and mpc as two normalized values per node, converts each edge to view pixels and redraws.
 * The image matrix is computed on the first such call after each onCreateView.
 */
package com.beltevik.fyuse.Viewer;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.helpers.UIHelper;

import beltevik.vislib.FloatVec;
import beltevik.vislib.IntVec;

public class MeshFragment extends Fragment {

    View view = null;
    ImageView imageView = null;
    MeshDrawView drawView = null;
    private boolean didApplyTransformMatrix_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fullscreen_mesh_layout, container, false);

        imageView = (ImageView) view.findViewById(R.id.mesh_view);
        drawView = (MeshDrawView) view.findViewById(R.id.draw_view);
        // Reset with each new view, so the next setImage computes the matrix again for it.
        didApplyTransformMatrix_ = false;
        return view;
    }

    public void clearImage()
    {
        if ( imageView != null )
            imageView.setImageBitmap(null);
    }

    public void setImage(final Bitmap bitmap, IntVec edges, final FloatVec mpc, boolean shouldFlipForFrontCamera) {
        // Nothing changes, lines included, if the fragment is detached or its views aren't
        // inflated yet.
        if (bitmap != null && imageView != null && getActivity() != null && drawView != null) {
            imageView.setImageBitmap(bitmap);

            drawView.resetLines();

            // Each pair of entries in edges is one edge, and integer division drops an odd
            // trailing entry. A node's value at 2n+1 times the view width becomes x and its value
            // at 2n times the height becomes y, so all points are 0 before the view is laid out.
            if ( shouldFlipForFrontCamera ) {
                for (int pair_id = 0; pair_id < edges.size() / 2; pair_id++) {
                    int node_id0 = edges.get(pair_id * 2 + 0);
                    int node_id1 = edges.get(pair_id * 2 + 1);

                    drawView.addLine(mpc.get(node_id0 * 2 + 1) * drawView.getWidth(),
                            mpc.get(node_id0 * 2 + 0) * drawView.getHeight(),
                            mpc.get(node_id1 * 2 + 1) * drawView.getWidth(),
                            mpc.get(node_id1 * 2 + 0) * drawView.getHeight());
                }
            }
            else
            {
                for (int pair_id = 0; pair_id < edges.size()/2; pair_id++) {
                    int node_id0 = edges.get(pair_id * 2 + 0);
                    int node_id1 = edges.get(pair_id * 2 + 1);

                    // Here x is mirrored: a value of 0.2 in a 1080-wide view gives (1 - 0.2) *
                    // 1080 = 864, against 216 in the front-camera branch.
                    drawView.addLine((1-mpc.get(node_id0 * 2 + 1)) * drawView.getWidth(),
                            mpc.get(node_id0 * 2 + 0) * drawView.getHeight(),
                            (1-mpc.get(node_id1 * 2 + 1)) * drawView.getWidth(),
                            mpc.get(node_id1 * 2 + 0) * drawView.getHeight());
                }
            }

            drawView.forceLayout();
            drawView.invalidate();


            // Runs once per view, so a later call with another bitmap size or flip value keeps the
            // first call's matrix and scaleY.
            if (!didApplyTransformMatrix_) {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Adds the navigation bar height to get the full screen height.
                size.y += UIHelper.getNavBarHeight(getActivity());

                Matrix matrix = new Matrix();

                int imgHeight = bitmap.getHeight();
                int imgWidth  = bitmap.getWidth();

                // Rotating swaps the axes, so screen width is matched to image height and screen
                // height to image width; the larger factor covers the screen and crops the rest. A
                // 1080 by 2040 screen over a 1280 by 720 bitmap gives 1.5 and 1.59375, so 1.59375
                // is used.
                float scaleX = (float) size.x / imgHeight;
                float scaleY = (float) size.y / imgWidth;

                float scale  = Math.max(scaleX, scaleY);

                // Rotate and scale about the bitmap centre, then move that centre to the origin
                // and on to the screen centre.
                matrix.setRotate(90, imgWidth / 2, imgHeight / 2);
                matrix.postScale(scale, scale, imgWidth / 2, imgHeight / 2);
                matrix.postTranslate(-imgWidth / 2, -imgHeight / 2);
                matrix.postTranslate(size.x / 2, size.y / 2);



                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);

                if ( shouldFlipForFrontCamera )
                    imageView.setScaleY(-1);
                else
                    imageView.setScaleY(1);

                didApplyTransformMatrix_ = true;
            }
        }
    }
}
