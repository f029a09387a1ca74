package v2;

/**
 * A food of a meal, with its values as the text to show.
 */
public class FoodItem {
    private final String name;
    /**
     * Every value is text, so no unit or arithmetic applies here; each is shown as given.
     */
    private final String weight;
    private final String protein;
    private final String fat;
    private final String calories;
    private final String carbs;

    public FoodItem(String name, String weight, String protein, String fat, String calories, String carbs) {
        this.name = name;
        this.weight = weight;
        this.protein = protein;
        this.fat = fat;
        this.calories = calories;
        this.carbs = carbs;
    }

    public String getName() {
        return name;
    }

    public String getWeight() {
        return weight;
    }

    public String getProtein() {
        return protein;
    }

    public String getFat() {
        return fat;
    }

    public String getCalories() {
        return calories;
    }

    public String getCarbs() {
        return carbs;
    }
}
