/*
 * Feeds a RecyclerView a meal breakdown: a header row with the meal image, one row per food item,
 * and a footer row with the totals. Positions map as 0 for the header, 1 to n for the items and
 * n+1 for the footer. With three items, getItemCount is 5, position 2 shows foodItems.get(1) and
 * position 4 shows the totals. The view holders are inner classes, so the header can read the
 * adapter's image path when it is created.
 */
package app.eventlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.contour.hk.R;

import java.util.List;

public final class FoodListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int itemType;
    private final int headerType;
    private final int footerType;

    /**
     * The list is held as passed in, so changes made to it elsewhere show up once the adapter is
     * notified.
     */
    private final List<v2.FoodItem> foodItems;

    private final v2.FoodTotals foodData;
    private String imagePath;

    public FoodListAdapter(List<v2.FoodItem> foodItems, v2.FoodTotals foodData) {
        headerType = 0;
        itemType = 1;
        footerType = 2;
        imagePath = "";

        this.foodItems = foodItems;
        this.foodData = foodData;
    }

    @Override
    public int getItemCount() {
        return foodItems.size() + 2; // header and footer
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, even for an empty list; in that case position 1 equals
        // size + 1 and becomes the footer.
        return position == 0 ? headerType : (position == foodItems.size() + 1 ? footerType : itemType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows are never rebound; their image is set only in the holder's constructor.
        if (!(holder instanceof HeaderViewHolder)) {
            if (holder instanceof SummaryViewHolder) {
                ((SummaryViewHolder) holder).bind(foodData);
            } else if (holder instanceof FoodItemViewHolder) {
                // Subtracts one to skip the header row.
                v2.FoodItem foodItem = foodItems.get(position - 1);
                ((FoodItemViewHolder) holder).bind(foodItem);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == headerType) {
            View view = inflater.inflate(R.layout.header_layout, parent, false);
            return new FoodListAdapter.HeaderViewHolder(view);
        }
        if (viewType == footerType) {
            View view = inflater.inflate(R.layout.footer_layout, parent, false);
            return new FoodListAdapter.SummaryViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_food, parent, false);
            return new FoodListAdapter.FoodItemViewHolder(view);
        }
    }

    /**
     * Read only when a header holder is constructed, so it must be set before the header is first
     * created; a header that already exists keeps its old image.
     */
    public final void setImagePath(String snaqImagePath) {
        this.imagePath = snaqImagePath;
    }

    public final class SummaryViewHolder extends RecyclerView.ViewHolder {
        private final TextView carbsView;
        private final TextView fatsView;
        private final TextView proteinView;
        private final TextView caloriesView;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            this.caloriesView = itemView.findViewById(R.id.tvTotalCaloriesVal);
            this.fatsView = itemView.findViewById(R.id.tvTotalFatsVal);
            this.proteinView = itemView.findViewById(R.id.tvTotalProtiensVal);
            this.carbsView = itemView.findViewById(R.id.tvTotalCarbsVal);
        }

        public final void bind(v2.FoodTotals foodData) {
            caloriesView.setText(foodData.getCalories());
            fatsView.setText(foodData.getFats());
            proteinView.setText(foodData.getProtein());
            carbsView.setText(foodData.getCarbs());
        }
    }

    public final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imgFood);
            // Clips the image to the view's outline, so the picture follows the shape of its
            // background.
            this.imageView.setClipToOutline(true);
            // An empty path hides the image view, and GONE takes no layout space.
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves
            // the view blank.
            if(!imagePath.equals("")) {
                Bitmap bitmapImage = BitmapFactory.decodeFile(imagePath);
                this.imageView.setImageBitmap(bitmapImage);
            }else{
                this.imageView.setVisibility(View.GONE);
            }
        }
    }

    public final class FoodItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView carbsView;
        private final TextView fatView;
        private final TextView proteinView;
        private final TextView caloriesView;
        private final TextView weightView;
        private final TextView nameView;

        public FoodItemViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.textViewFoodName);
            this.weightView = itemView.findViewById(R.id.textViewWeight);
            this.proteinView = itemView.findViewById(R.id.textViewProteinVal);
            this.fatView = itemView.findViewById(R.id.textViewFatVal);
            this.caloriesView = itemView.findViewById(R.id.textViewCaloriesVal);
            this.carbsView = itemView.findViewById(R.id.textViewCarbsVal);
        }

        public final void bind(v2.FoodItem foodItem) {
            nameView.setText(foodItem.getName());
            weightView.setText(foodItem.getWeight());
            proteinView.setText(foodItem.getProtein());
            fatView.setText(foodItem.getFat());
            caloriesView.setText(foodItem.getCalories());
            carbsView.setText(foodItem.getCarbs());
        }
    }
}
