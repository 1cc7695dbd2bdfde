/*
 * Shows a sequence of text pages from a string-array resource in a dialog-style activity. Prev and
 * Next walk through the pages, and Next is labelled Done on the last page. Callers start it
 * through show with a title string id and the array id. The current index survives recreation
 * through the saved bundle, and Back acts as Prev, or closes a single-page wizard.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;

public class Wizard extends DialogActivity {

    private static final Logger log = Logger.getRootLogger();
    public static final String TITLE = "title";
    public static final String PAGES = "pages";
    public static final String CURRENT_PAGE = "currentPage";

    private int page;
    private String[] pages;
    private int lastPage;
    private int numPages;

    private Button prev;
    private Button next;
    private TextView content;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        Intent intent = getIntent();
        int title = intent.getIntExtra(TITLE, -1);
        int pages = intent.getIntExtra(PAGES, -1);
        // Both extras are resource ids; -1 means one was omitted, and the activity closes without
        // showing anything.
        if ((title == -1) || (pages == -1)) {
            log.error("Wizard.onCreate: undefined " + (title == -1 ? "title" : "pages"));
            finish();
            return;
        }

        // A restored index resumes on the same page; a new activity starts at page 0.
        if (saved != null) {
            page = saved.getInt(CURRENT_PAGE, 0);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wizard);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(title));

        this.pages = getResources().getStringArray(pages);
        numPages = this.pages.length;
        lastPage = numPages-1;

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        // Widens the window to the display width less 10 pixels.
        params.width = display.getWidth() - 10;  
        window.setAttributes(params);

        prev = (Button)findViewById(R.id.leftButton);
        prev.setText(R.string.prev);
        prev.setOnClickListener(clickListener);
        // With one page Prev is removed entirely; otherwise it is INVISIBLE on the first page,
        // keeping its layout space, and visible on later pages.
        if (numPages == 1) {
            prev.setVisibility(View.GONE);
        } else if (page > 0) {
            prev.setVisibility(View.VISIBLE);
        } else { 
            prev.setVisibility(View.INVISIBLE);
        }
        next = (Button)findViewById(R.id.rightButton);
        next.setText(page == lastPage ? R.string.done: R.string.next);
        next.setOnClickListener(clickListener);

        content = (TextView) findViewById(R.id.content);
        content.setText(this.pages[page]);
    }

    @Override
    protected void onSaveInstanceState(Bundle b){
       b.putInt(CURRENT_PAGE, page);
       super.onSaveInstanceState(b);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View btn) {
            if (btn == prev) {
                if (page > 0) {
                    // oldPage holds the index before the decrement, so leaving the last page
                    // restores the Next label; e.g. with 3 pages, Prev on page 2 moves to page 1
                    // and Done becomes Next.
                    int oldPage = page--;
                    if (oldPage == lastPage) {
                        next.setText(R.string.next);
                    }
                    content.setText(pages[page]);
                    if (page == 0) {
                        prev.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Stepping past the last page closes the wizard; e.g. with 3 pages, Done on page 2
                // makes page 3, which equals numPages.
                page++;
                if (page >= numPages) {
                    finish();
                } else {
                    content.setText(pages[page]);
                    prev.setVisibility(View.VISIBLE);
                    if (page == lastPage) {
                        next.setText(R.string.done);
                    }
                }
            }
        }
    };
    

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event){
        boolean handled = true;
        // Back is always consumed. With more than one page it runs the Prev logic, which on page 0
        // does nothing.
        if (keycode == KeyEvent.KEYCODE_BACK) { //prev
           if (numPages == 1) {
               finish();
           } else {
               clickListener.onClick(prev); 
           }
        } else {
           handled = false;
        }
        return handled;
    }

    /**
     * A requestId of 0 starts the wizard without a result; any other value is passed to
     * startActivityForResult as the request code.
     */
    public static void show(Activity parent, int title, int pages, int requestId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(parent, Wizard.class);
        intent.putExtra(Wizard.TITLE, title);
        intent.putExtra(Wizard.PAGES, pages);
        if (requestId != 0) {
            parent.startActivityForResult(intent, requestId);
        } else {
            parent.startActivity(intent);
        }
    }
}
