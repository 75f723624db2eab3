/*
 * Settings dialog for the puzzle grid size and the help toggle. Four image checkboxes act as a
 * single choice, and each choice or toggle is written to the application's settings immediately.
 * On dismiss, the dialog compares the final values with those read at creation and calls the done
 * listener only if either value differs.
 */
package com.vallavio.android.flashcards.puzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.CheckboxImage;

import java.util.ArrayList;
import java.util.List;

public class PuzzleSettingDialog extends Dialog {

    public PuzzleSettingDialog(@NonNull Context context) {
        super(context);
    }

    public PuzzleSettingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PuzzleSettingDialog(@NonNull Context context, boolean cancelable,
                                  @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private List<CheckboxImage> cbImagesList = new ArrayList<>();
    private CheckboxImage btn22;
    private CheckboxImage btn33;
    private CheckboxImage btn43;
    private CheckboxImage btn44;
    /**
     * Null until the closing changeGrid call in onCreate sets it to the stored grid.
     */
    private PuzzleGrid puzzleGrid;
    private SwitchCompat showHelp;
    private View btnClose;
    /**
     * Values read in onCreate; dismiss compares against them to decide whether anything changed.
     */
    private PuzzleGrid defGrid;
    private boolean defShowHelp;
    private IListener doneListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle_dialog);

        defGrid = FlashCardsApplication.getInstance().getPuzzleGrid();
        defShowHelp = FlashCardsApplication.getInstance().showPuzzleHelp();

        btn22 = findViewById(R.id.btn22);
        btn33 = findViewById(R.id.btn33);
        btn43 = findViewById(R.id.btn43);
        btn44 = findViewById(R.id.btn44);

        cbImagesList.add(btn22);
        cbImagesList.add(btn33);
        cbImagesList.add(btn43);
        cbImagesList.add(btn44);

        btn22.setOnClickListener(v -> changeGrid(PuzzleGrid.TYPE_2X2));
        btn33.setOnClickListener(v -> changeGrid(PuzzleGrid.TYPE_3X3));
        btn43.setOnClickListener(v -> changeGrid(PuzzleGrid.TYPE_4X3));
        btn44.setOnClickListener(v -> changeGrid(PuzzleGrid.TYPE_4X4));

        showHelp = findViewById(R.id.showHelp);
        showHelp.setChecked(FlashCardsApplication.getInstance().showPuzzleHelp());
        showHelp.setOnCheckedChangeListener((button, checked) ->
                FlashCardsApplication.getInstance().setShowPuzzleHelp(checked));

        btnClose = findViewById(R.id.close);
        btnClose.setOnClickListener(v -> dismiss());

        // Checks the stored grid's button. Because puzzleGrid is still null here, this also writes
        // the same grid back to the application.
        changeGrid(defGrid);
    }

    /**
     * Unchecks all four buttons and checks only the one for pg, so exactly one stays selected. The
     * setting is written only when pg differs from the current choice.
     */
    private void changeGrid(PuzzleGrid pg) {

        for (CheckboxImage ci : cbImagesList)
            ci.setChecked(false);

        switch (pg) {
            case TYPE_2X2:
                btn22.setChecked(true);
                break;
            case TYPE_3X3:
                btn33.setChecked(true);
                break;
            case TYPE_4X3:
                btn43.setChecked(true);
                break;
            case TYPE_4X4:
                btn44.setChecked(true);
                break;
        }

        if (puzzleGrid != pg) {
            puzzleGrid = pg;
            FlashCardsApplication.getInstance().setPuzzleGrid(puzzleGrid);
        }
    }

    /**
     * Runs on every close path, since cancelling a dialog also dismisses it. If the stored grid is
     * 3x3 and the player picks 4x4 and then 3x3 again, defGrid equals puzzleGrid, so no callback
     * fires unless the help switch also changed.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        boolean isChanged = false;

        if (defShowHelp != showHelp.isChecked())
            isChanged = true;

        if (defGrid != puzzleGrid)
            isChanged = true;

        if (isChanged) {
            if (doneListener != null)
                doneListener.onDone(puzzleGrid, showHelp.isChecked());
        }
    }

    /**
     * Optional; when it is null, a changed setting is still saved but nothing is notified.
     */
    public void setDoneListener(IListener doneListener) {
        this.doneListener = doneListener;
    }

    public interface IListener {
        void onDone(PuzzleGrid puzzleGrid, boolean showHelp);
    }
}
