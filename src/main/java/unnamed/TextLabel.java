package unnamed;

/**
 * A label item of a form, made by FormItem.createLabel.
 */
public class TextLabel extends FormItem {
}
