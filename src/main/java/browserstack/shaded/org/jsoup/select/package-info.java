/**
 * Makes every type in this selector package non-null by default under JSpecify.
 */
@NullMarked
package browserstack.shaded.org.jsoup.select;

import org.jspecify.annotations.NullMarked;
