/*
 * Shows a list of strings as a multiple-choice list in a dialog-style activity and returns the
 * checked strings as its result. Title, header, message and list come from intent extras or, after
 * recreation, from the saved state bundle. Subclasses may start with no list and supply data
 * later, posting handler messages that switch between the progress, chooser and message panes. OK
 * returns the checked items and the total item count, while Cancel or Back returns
 * RESULT_CANCELED; itemPos maps each string to its position so checkItems can check entries by
 * value.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Chooser extends DialogActivity {
    
    protected static final Logger log = Logger.getRootLogger();
    
    /**
     * Keys shared by the intent extras and the saved state; ITEMS and TOTAL_ITEM_COUNT are used in
     * the result intent.
     */
    public static final String TITLE = "title";
    public static final String HEADER = "header";
    public static final String MESSAGE = "message";
    public static final String LIST = "list";
    public static final String ITEMS = "items";
    public static final String TOTAL_ITEM_COUNT = "totalItemCount";
    
    protected Button okBtn;
    protected Button cancelBtn;
    protected Button selectAllBtn;
    protected Button selectNoneBtn;
    protected View progress;
    protected TextView progressText;
    protected View chooser;
    protected View content;
    protected TextView header;
    protected TextView message;
    protected ListView list;
    /**
     * Maps each item string to its list position; if a string appears twice, the later position
     * wins.
     */
    protected HashMap<String, Integer> itemPos;
    
    protected ArrayAdapter<String> adapter;
    
    private int titleId;
    private int headerId;
    private int msgId;
    protected String[] data;
    
    /**
     * Select All and Select None share one branch; any other view, including cancelBtn, is treated
     * as cancel.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == selectAllBtn || v == selectNoneBtn) {
                checkAllItems(v == selectAllBtn);
            } else if (v == okBtn) {
                onOKClick(v);
            } else {
                onCancelClick(v);
            }
        }
    };

    /**
     * Codes for handler messages. For SHOW_CHOOSER and SHOW_MESSAGE, arg1 holds a string id.
     * SHOW_PROGRESS and SHOW_TOAST carry their text in obj.
     */
    public static final int INIT = 5;
    public static final int SHOW_PROGRESS = 1;
    public static final int SHOW_CHOOSER = 2;
    public static final int SHOW_MESSAGE = 3;
    public static final int SHOW_TOAST = 4;
    /**
     * Created while the activity is constructed, so messages posted from other threads are handled
     * on that thread. SHOW_CHOOSER rebuilds the adapter from data, so data must already hold the
     * new list; a header id of 0 keeps the current header. A message id of 0 keeps the current
     * message text.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    showProgress((String) msg.obj);
                    break;
                case SHOW_CHOOSER:
                    int headerId = msg.arg1;
                    if (headerId != 0) {
                        Chooser.this.headerId = headerId;
                        header.setText(getString(headerId));
                        header.setVisibility(View.VISIBLE);
                    }
                    initAdapter();
                    initViewState();
                    showChooser();
                    break;
                case SHOW_MESSAGE:
                    int msgId = msg.arg1;
                    Chooser.this.msgId = msgId;
                    if (msgId != 0) {
                        message.setText(getString(msgId));
                    }
                    showMessage();
                    break;
                case SHOW_TOAST:
                    showToast((String) msg.obj);
                    break;
                case INIT:
                    init();
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A saved bundle takes precedence over the intent, so the list survives recreation without
        // being reloaded.
        if (bundle != null) {
            titleId = bundle.getInt(TITLE, 0);
            headerId = bundle.getInt(HEADER, 0);
            msgId = bundle.getInt(MESSAGE, 0);
            data = bundle.getStringArray(LIST);
        } else {
            Intent intent = getIntent();
            titleId = intent.getIntExtra(TITLE, 0);
            headerId = intent.getIntExtra(HEADER, 0);
            msgId = intent.getIntExtra(MESSAGE, 0);
            data = intent.getStringArrayExtra(LIST);
        }
        
        // Must be requested before setContentView; the window rejects feature requests once
        // content has been added.
        if (titleId == 0) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.chooser);
        if (titleId != 0) {
            setTitle(titleId);
        }

        progress = findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.progressText);
        chooser = findViewById(R.id.chooser);
        content = findViewById(R.id.content);
        header = (TextView) findViewById(R.id.header);
        message = (TextView) findViewById(R.id.message);
        
        cancelBtn = (Button) findViewById(R.id.leftButton);
        cancelBtn.setOnClickListener(clickListener);
        okBtn  = (Button) findViewById(R.id.rightButton);
        okBtn.setOnClickListener(clickListener);
        selectAllBtn  = (Button) findViewById(R.id.leftSelectButton);
        selectAllBtn.setOnClickListener(clickListener);
        selectNoneBtn  = (Button) findViewById(R.id.rightSelectButton);
        selectNoneBtn.setOnClickListener(clickListener);

        list = (ListView) findViewById(android.R.id.list);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        if (headerId == 0) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(getString(headerId));
        }
        
        // A nonzero message id shows the message pane instead of the list and hides the cancel
        // button.
        if (msgId != 0) {
            message.setText(getString(msgId));
            showMessage();
        } else {
            showChooser();
        }
        
        // Without a list, an empty array keeps data.length and checkAllItems valid, and INIT is
        // posted so that init runs after onCreate returns; a subclass can override init to load
        // the items.
        if (data != null) {
            initAdapter();
        } else {
            data = new String[]{};
            handler.sendEmptyMessage(INIT);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(TITLE, titleId);
        outState.putInt(HEADER, headerId);
        outState.putInt(MESSAGE, msgId);
        // When data was never filled in, this saves the empty placeholder array.
        outState.putStringArray(LIST, data);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the adapter only if none exists yet, so a list passed in at creation is not rebuilt.
     */
    protected void init() {
        if (adapter == null) {
            initAdapter();
        }
    }
    
    protected void initAdapter() {
        // Each call replaces both the adapter and itemPos from the current data array.
        adapter = new ArrayAdapter<String>(this, getChooserItem(), data);
        list.setAdapter(adapter);
        list.setFastScrollEnabled(true);
        
        int count = data.length;
        itemPos = new HashMap<String, Integer>(count);
        for (int i = 0; i < count; i++) {
            itemPos.put(data[i], i);
        }
    }

    protected int getChooserItem() {
        return R.layout.chooser_item;
    }

    protected void onOKClick(View view) {
        Intent intent = null;
        // When the message pane is showing, OK returns RESULT_OK with no intent; if validate
        // returns false the dialog stays open.
        if (chooser.getVisibility() == View.VISIBLE) {
            List<String> items = getCheckedItems();
            if (!validate(view, items)) {
                return;
            }
            intent = new Intent();
            intent.putExtra(Chooser.ITEMS, items.toArray(new String[items.size()]));
            intent.putExtra(Chooser.TOTAL_ITEM_COUNT, data.length);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    protected void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    protected List<String> getCheckedItems() {
        ArrayList<String> items = new ArrayList<String>();
        // The array can hold entries for positions that were checked and then unchecked, so each
        // value is tested before its item is added.
        SparseBooleanArray positions = list.getCheckedItemPositions();
        int size = positions.size();
        for (int i = 0; i < size; i++) {
            if (positions.valueAt(i)) {
                items.add((String) list.getItemAtPosition(positions.keyAt(i)));
            }
        }
        return items;
    }
    
    /**
     * Returns null when the array is empty; otherwise returns only the positions still checked,
     * possibly none. Example: entries {2:true, 5:false, 7:true} give [2, 7].
     */
    protected int[] getCheckedItemsPosition() {
        SparseBooleanArray positions = list.getCheckedItemPositions();
        int size = positions.size();
        if (size > 0) {
            int[] items = new int[size];
            int n = 0;
            for (int i = 0; i < size; i++) {
                if (positions.valueAt(i)) {
                    items[n++] = positions.keyAt(i);
                }
            }
            return Arrays.copyOf(items, n);
        }
        return null;
    }

    
    /**
     * Hook for subclasses to reject the current selection; returning false keeps the dialog open.
     */
    protected boolean validate(View view, List<String> items) {
        return true;
    }
    
    /**
     * Loops over data.length, then invalidateViews redraws the check marks.
     */
    protected void checkAllItems(boolean b) {
        for (int i = 0; i < data.length; i++) {
            list.setItemChecked(i, b);
        }
        list.invalidateViews();
    }
    
    /**
     * Strings that are not in itemPos are ignored.
     */
    protected void checkItems(String[] items) {
        for (String item : items) {
            Integer p = itemPos.get(item);
            if (p != null) {
                list.setItemChecked(p, true);
            }
        }
        list.invalidateViews();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                clickListener.onClick(cancelBtn);
                handled = true;
                break;
        }
        return handled;
    }

    
    protected void showProgress(int messageId) {
        // A message id of 0 shows empty progress text.
        showProgress(messageId == 0 ? "" : getString(messageId));
    }
    protected void showProgress(String text) {
        progressText.setText(text);
        progress.setVisibility(View.VISIBLE);
        content.setVisibility(View.INVISIBLE);
    }
    
    protected void showChooser() {
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        chooser.setVisibility(View.VISIBLE);
        message.setVisibility(View.INVISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
    }
    protected void showMessage() {
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        chooser.setVisibility(View.INVISIBLE);
        message.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
    }
    
    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Hook that runs after SHOW_CHOOSER rebuilds the adapter, for subclasses to restore checks or
     * other view state.
     */
    protected void initViewState() {}
    
    /**
     * Starts the chooser with the given string ids, where 0 means no title, header or message, and
     * with the item list as an extra.
     */
    public static void show(Context context, int titleId, int headerId, int messageId, String[] list) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, Chooser.class);
        intent.putExtra(TITLE, titleId);
        intent.putExtra(HEADER, headerId);
        intent.putExtra(MESSAGE, messageId);
        intent.putExtra(LIST, list);
        context.startActivity(intent);
    }
    
}
