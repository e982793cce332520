package unnamed;

/**
 * A text block item of a form, made by FormItem.createText.
 */
public class TextItem extends FormItem {
}
