package v2;

/**
 * The totals of a meal's foods, as the text to show.
 */
public class FoodTotals {
    private final String calories;
    private final String fats;
    private final String protein;
    private final String carbs;

    public FoodTotals(String calories, String fats, String protein, String carbs) {
        this.calories = calories;
        this.fats = fats;
        this.protein = protein;
        this.carbs = carbs;
    }

    public String getCalories() {
        return calories;
    }

    public String getFats() {
        return fats;
    }

    public String getProtein() {
        return protein;
    }

    public String getCarbs() {
        return carbs;
    }
}
