/*
 * Shows one recycler_item_foto cell per FruitModel, with its bitmap or a camera placeholder. When
 * built with variacion 1 and an activity, tapping a cell asks for camera permission and, once it
 * is held, opens the system image picker; the picked image comes back to that activity's
 * onActivityResult with request code 0.
 */
package oblator.app.Clases;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.R;

import java.util.ArrayList;

public class FotoAdapter extends RecyclerView.Adapter<FotoAdapter.MyViewHolder> {


    private Context ctx;
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<FruitModel> imageModelArrayList;
    private int imgpos = 0;
    private int variacion = 0;

    public FotoAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
    }

    /**
     * This is the only constructor that sets activity, so it must be used whenever variacion is 1,
     * since the tap handler calls into activity.
     */
    public FotoAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList, int variacion, Activity activity) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
        this.variacion = variacion;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.recycler_item_foto, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {

        if (imageModelArrayList.get(position).getBitmap() != null) {
            myViewHolder.iv.setImageBitmap(imageModelArrayList.get(position).getBitmap());
        } else {
            myViewHolder.iv.setImageResource(R.drawable.ic_menu_camera);
        }

        // Holders are recycled, but variacion is fixed per adapter, so either every cell gets the
        // handler or none does.
        if (variacion == 1) {


            myViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestPermissions returns at once and reports the user's answer later
                    // through the activity's onRequestPermissionsResult with code 1, so the check
                    // below sees the state from before this request: on a first tap without
                    // permission the toast shows, and a later tap after granting opens the picker.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);


                    if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(ctx, "Sin permisos!", Toast.LENGTH_LONG).show();


                    } else {

                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // The same handler runs for every cell, so which cell was tapped is not
                        // passed on.
                        activity.startActivityForResult(intent, 0);
                    }
                }
            });

        }


    }

    public int getImgPos() {
        return imgpos;
    }

    @Override
    public int getItemCount() {
        return imageModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        RelativeLayout layout;

        public MyViewHolder(View itemView) {
            super(itemView);

            iv =  itemView.findViewById(R.id.iv);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
        }
    }
}
