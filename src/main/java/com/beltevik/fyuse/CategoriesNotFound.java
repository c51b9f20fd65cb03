/*
 * Checked exception whose toString returns only its message, or "CategoriesNotFound" when built
 * without one.
 */
package com.beltevik.fyuse;

class CategoriesNotFound extends Exception {
    String mistake = "";

    public CategoriesNotFound() {
        super();
        mistake = "CategoriesNotFound";
    }

    public CategoriesNotFound(String err) {
        super(err);
        mistake = err;
    }

    public String toString() {
        return mistake;
    }
}
