/*
 * Feeds a RecyclerView with one recycler_item2 cell per EmojiModel, showing the model's bitmap or
 * a camera icon when it has none. Cells are only displayed; no click handling is attached, and the
 * item count follows the caller's list.
 */
package oblator.app.Clases;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.R;

import java.util.ArrayList;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.MyViewHolder> {


    private Context ctx;
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<EmojiModel> imageModelArrayList;
    private int imgpos = 0;
    private int variacion = 0;

    public EmojiAdapter(Context ctx, ArrayList<EmojiModel> imageModelArrayList) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
    }

    public EmojiAdapter(Context ctx, ArrayList<EmojiModel> imageModelArrayList, int variacion, Activity activity) {

        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.imageModelArrayList = imageModelArrayList;
        this.variacion = variacion;
        this.activity = activity;
    }

    @Override
    public EmojiAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // recycler_item2 must contain an ImageView with id iv and a RelativeLayout with id layout,
        // which the holder looks up.
        View view = inflater.inflate(R.layout.recycler_item2, viewGroup, false);
        EmojiAdapter.MyViewHolder holder = new EmojiAdapter.MyViewHolder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(final EmojiAdapter.MyViewHolder myViewHolder, final int position) {

        // Each bind sets the image in both branches, so a recycled holder never keeps the bitmap
        // of the item it showed before.
        if (imageModelArrayList.get(position).getBitmap() != null) {
            myViewHolder.iv.setImageBitmap(imageModelArrayList.get(position).getBitmap());
        } else {
            myViewHolder.iv.setImageResource(R.drawable.ic_menu_camera);
        }




    }

    public int getImgPos() {
        return imgpos;
    }

    @Override
    public int getItemCount() {
        // The caller's list is read directly, so items added or removed there appear only once the
        // caller notifies the adapter.
        return imageModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        RelativeLayout layout;
        ImageView iv2;
        RelativeLayout layout2;

        public MyViewHolder(View itemView) {
            super(itemView);

            iv =  itemView.findViewById(R.id.iv);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
            // iv2 and layout2 look up the same ids as iv and layout, so they point at the same
            // views within the cell.
            iv2 =  itemView.findViewById(R.id.iv);
            layout2 = (RelativeLayout) itemView.findViewById(R.id.layout);
        }
    }
}
