/*
 * Reads the post's extras, strips HTML from the title to show it with Up, and puts the post's
 * content fragment into post_container. The comments button shows the comment count; tapping it
 * hides the button and swaps the content out for the comments fragment.
 */
package ru.solvetor;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

/**
 * One blog post (extras id, url, title, count_comments): its content, and its comments on
 * request.
 */
public class PostActivity extends AbstractDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        // Set before setContentView, so the base class builds Up instead of the drawer toggle.
        upHome = true;
        // The title may hold HTML markup or entities; fromHtml turns it into plain text for the
        // toolbar.
        upTitle = Html.fromHtml(extras.getString("title")).toString();
        setContentView(R.layout.activity_post);

        final Button comments = (Button) findViewById(R.id.btn_comments);
        comments.setText(getString(R.string.comments_title) + " (" + extras.getInt("count_comments") + ")");
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace removes the content fragment, so content and comments are never shown
                // together.
                comments.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.post_container, PostCommentsFragment.newInstance(extras.getString("url"), extras.getString("title")))
                        .commit();
            }
        });

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.post_container, PostContentFragment.newInstance(extras.getInt("id")))
                    .commit();
        }
    }
}
