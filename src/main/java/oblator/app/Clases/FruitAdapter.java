/*
 * Shows one recycler_item cell per FruitModel, using its bitmap or a camera placeholder.
 * Constructors decide whether cells are tappable: only those given a Punto or a list of Punto set
 * abrirFotos, and with variacion 0 a tap opens MostrarFotos carrying that Punto and list. Every
 * cell launches the same screen with the same extras, whatever its position.
 */
package oblator.app.Clases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Perfil.MostrarFotos;
import oblator.app.R;

import java.util.ArrayList;

public class FruitAdapter extends RecyclerView.Adapter<FruitAdapter.MyViewHolder> {


    private Context ctx;
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<FruitModel> imageModelArrayList;
    private int imgpos = 0;
    private int variacion = 0;
    /**
     * Starts as an empty list, so the single-Punto constructor sends an empty "puntos" list rather
     * than null.
     */
    private ArrayList<Punto> olstPuntos = new ArrayList<>();
    /**
     * Left null by every constructor except the single-Punto one, so with the list constructor
     * MostrarFotos receives a null "punto" extra.
     */
    private Punto punto;
    private boolean abrirFotos = false;

    public FruitAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
    }

    public FruitAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList, int variacion, Activity activity) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
        this.variacion = variacion;
        this.activity = activity;
    }

    public FruitAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList, int variacion, Activity activity, Punto punto) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
        this.variacion = variacion;
        this.activity = activity;
        this.punto = punto;
        // Setting abrirFotos is what enables the tap handler in onBindViewHolder. The same holds
        // for the list constructor below.
        abrirFotos = true;
    }

    /**
     * This constructor keeps punto null and replaces the default empty list with the one given;
     * passing null here makes the "puntos" extra null.
     */
    public FruitAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList, int variacion, Activity activity, ArrayList<Punto> olstPuntos) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
        this.variacion = variacion;
        this.activity = activity;
        this.olstPuntos = olstPuntos;
        abrirFotos = true;
    }


    /**
     * This constructor leaves variacion at 0 and abrirFotos false, so its cells get no click
     * handler.
     */
    public FruitAdapter(Context ctx, ArrayList<FruitModel> imageModelArrayList, Activity activity) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.activity = activity;
        this.imageModelArrayList = imageModelArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.recycler_item, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {

        // Both branches set the image, so a recycled holder never shows the previous item's
        // bitmap.
        if (imageModelArrayList.get(position).getBitmap() != null) {
            myViewHolder.iv.setImageBitmap(imageModelArrayList.get(position).getBitmap());
        } else {
            myViewHolder.iv.setImageResource(R.drawable.ic_menu_camera);
        }


        // abrirFotos is set only by the two Punto constructors, and any nonzero variacion turns
        // taps off even then.
        if (abrirFotos && variacion == 0) {


            // Holders are reused across positions, but the condition depends only on adapter
            // fields, so every bound cell gets the same handler or none.
            myViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The intent is built from activity, which every tappable configuration
                    // supplies, because both Punto constructors take it.
                    Intent intent = new Intent(activity, MostrarFotos.class);
                    Bundle bundle = new Bundle();
                    // putSerializable needs Punto to be Serializable, and ArrayList is; for a
                    // single-Punto adapter the extras are punto = that Punto and puntos = an empty
                    // list.
                    bundle.putSerializable("punto", punto);
                    bundle.putSerializable("puntos", olstPuntos);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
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
