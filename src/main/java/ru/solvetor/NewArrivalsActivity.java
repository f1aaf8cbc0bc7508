/*
 * Reuses the parent activity's setup, passing a layout and the new_arrivals.php endpoint to its
 * two-argument onCreate after the standard one.
 */
package ru.solvetor;

import android.os.Bundle;

public class NewArrivalsActivity extends AbstractListGridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate(R.layout.activity_top_products, "new_arrivals.php");
    }
    
}
