/*
 * Drives the food list adapter through a real RecyclerView. show builds an adapter over two foods
 * and their totals, sets the photo path, then measures and lays out the list so every adapter row
 * becomes a child view. The tests then read those children back by position: the photo row first,
 * one row per food next, and the totals row last.
 */
package app.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.contour.hk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import v2.FoodItem;
import v2.FoodTotals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodListAdapterTest {

    private RecyclerView show(String imagePath) {
        Context context = RuntimeEnvironment.getApplication();
        // Food arguments run name, weight, protein, fat, calories, carbs, and the totals run
        // calories, fat, protein, carbs; the totals match the sums, e.g. 195 + 198 = 393 kcal and
        // 4 + 31 = 35 g protein.
        FoodListAdapter adapter = new FoodListAdapter(Arrays.asList(
                new FoodItem("Rice", "150 g", "4 g", "0.5 g", "195 kcal", "42 g"),
                new FoodItem("Chicken", "120 g", "31 g", "4 g", "198 kcal", "0 g")),
                new FoodTotals("393 kcal", "4.5 g", "35 g", "42 g"));
        adapter.setImagePath(imagePath);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Measuring exactly 320 by 2000 pixels leaves room for every row, so getChildAt reaches
        // the totals without any scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhotoEachFoodAndTheTotals() throws Exception {
        File photo = File.createTempFile("meal", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // NATIVE graphics mode makes this a real 4 by 3 PNG, so the test can check that the
            // drawable shown in the photo row has width 4.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView list = show(photo.getPath());
        // Four children: the photo row, Rice, Chicken and the totals.
        assertEquals(4, list.getChildCount());
        ImageView image = list.getChildAt(0).findViewById(R.id.imgFood);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View chicken = list.getChildAt(2);
        assertEquals("Chicken", text(chicken, R.id.textViewFoodName));
        assertEquals("120 g", text(chicken, R.id.textViewWeight));
        assertEquals("31 g", text(chicken, R.id.textViewProteinVal));
        assertEquals("4 g", text(chicken, R.id.textViewFatVal));
        assertEquals("198 kcal", text(chicken, R.id.textViewCaloriesVal));
        assertEquals("0 g", text(chicken, R.id.textViewCarbsVal));
        View totals = list.getChildAt(3);
        assertEquals("393 kcal", text(totals, R.id.tvTotalCaloriesVal));
        assertEquals("4.5 g", text(totals, R.id.tvTotalFatsVal));
        assertEquals("35 g", text(totals, R.id.tvTotalProtiensVal));
        assertEquals("42 g", text(totals, R.id.tvTotalCarbsVal));
    }

    @Test
    public void anEmptyImagePathHidesThePhoto() {
        // With an empty path the photo row stays in the list but is GONE, so Rice is still at
        // position 1.
        RecyclerView list = show("");
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgFood).getVisibility());
        assertEquals("Rice", text(list.getChildAt(1), R.id.textViewFoodName));
    }
}
