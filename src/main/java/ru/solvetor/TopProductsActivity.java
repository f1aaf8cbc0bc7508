/*
 * Shows top products by passing its layout and the string "top_products.php" to
 * AbstractListGridActivity's two-argument onCreate.
 */
package ru.solvetor;

import android.os.Bundle;

/**
 * Activity for top products
 * @package ru.solvetor
 */
public class TopProductsActivity extends AbstractListGridActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreate(R.layout.activity_top_products, "top_products.php");
    }
}
