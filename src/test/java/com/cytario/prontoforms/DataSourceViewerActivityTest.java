/*
 * Walks from the home tile through the data source viewer to the drafts list. dataSources()
 * enables the viewer feature for the team, makes the data source a top-level item, opens the tile
 * and taps the one source. The viewer's rows are picked in action mode, and create-draft makes one
 * draft per picked row, asking first which form to use when more than one form looks up the
 * source. The drafts then show in the main screen's list and open in FormActivity.
 */
package com.cytario.prontoforms;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSourceViewerActivityTest {

    @Test
    public void rowsPickedInTheViewerBecomeDraftsOfTheFormThatLooksThemUp() {
        MainActivity main = dataSources();
        // The intent the main screen started is compared by its URI form with the one makeIntent
        // builds for "src_sites".
        Intent open = Screens.started(main, DataSourceViewerActivity.class);
        assertEquals(DataSourceViewerActivity.makeIntent(main, "src_sites").toUri(0), open.toUri(0));
        DataSourceViewerActivity viewer = Screens.start(DataSourceViewerActivity.class, open);
        RecyclerView rows = rows(viewer);
        // Only the first three cells of row 0 are checked.
        assertEquals(asList("S-100", "North Depot", "12 Dock Road"), cells(rows, 0).subList(0, 3));
        pick(rows, 0);
        pick(rows, 2);
        Menu mode = Screens.actionMode(viewer);
        // With two rows picked the menu title is the plural string for a count of 2.
        assertEquals(viewer.getResources().getQuantityString(R.plurals.menu_create_drafts, 2, 2),
                mode.findItem(R.id.create_draft).getTitle().toString());
        Screens.pick(mode, R.id.create_draft);
        Ui.ok(Screens.dialog(viewer, DraftCreatedDialogFragment.class.getSimpleName()));

        // Going back to the main screen shows the drafts list with one draft per picked row, named
        // after the form and each row.
        Screens.back(open);
        assertEquals(main.getString(R.string.drafts), main.getTitle().toString());
        assertEquals(asList("Site Inspection - Hilltop Tower", "Site Inspection - North Depot"), Screens.texts(Screens.list(main, 2)));
    }

    @Test
    public void withSeveralFormsOnTheDataSourceTheUserPicksTheForm() {
        // Copying the inspection form gives the data source a second form, so the viewer asks
        // which form to use.
        Screens.copy("fd-inspection", "fd-audit", "Site Audit");
        MainActivity main = dataSources();
        Intent open = Screens.started(main, DataSourceViewerActivity.class);
        DataSourceViewerActivity viewer = Screens.start(DataSourceViewerActivity.class, open);
        pick(rows(viewer), 1);
        Screens.pick(Screens.actionMode(viewer), R.id.create_draft);
        ShadowActivity.IntentForResult choose = Screens.startedForResult(viewer, SelectFormActivity.class);
        SelectFormActivity select = Screens.start(SelectFormActivity.class, choose.intent);
        RecyclerView forms = Screens.list(select, 2);
        assertEquals(asList("Site Audit", "Site Inspection"), sorted(Screens.texts(forms)));
        // Screen order is not assumed: the titles are compared sorted, and the tap goes to
        // wherever "Site Audit" actually is.
        int audit = Screens.texts(forms).indexOf("Site Audit");
        Screens.tap(forms, audit);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("fd-audit", SelectFormActivity.getSelectedItem(shadowOf(select).getResultIntent()).getId());

        // The chooser's result is returned to the viewer, which then makes the draft and shows the
        // confirmation dialog.
        Screens.back(choose.intent);
        Ui.ok(Screens.dialog(viewer, DraftCreatedDialogFragment.class.getSimpleName()));
        Screens.back(open);
        assertEquals(asList("Site Audit - River Pump Station"), Screens.texts(Screens.list(main, 1)));
        String draft = ((DataRecordMetadataAdapter) Screens.list(main, 1).getAdapter()).getMetadataItem(0).getId();
        // Tapping is not needed to check the target: the started intent must equal the one for the
        // new draft's id.
        assertEquals(FormActivity.makeDataRecordIntent(main, draft).toUri(0), Screens.started(main, FormActivity.class).toUri(0));
    }

    /**
     * Signed in with the data source viewer on for the team and the data source given to the user
     * (a top-level item); the home tile opened and the one data source tapped.
     */
    private static MainActivity dataSources() {
        Host.server().getState().team.alphaFeatures.add("Device_DataSourceViewer");
        // A top-level item is one the user is given directly, which puts it in the data source
        // list.
        Host.server().getState().items.get("src_sites").topLevel = true;
        HomeActivity home = Screens.home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.navigation_data_source).getVisibility());
        MainActivity main = Screens.tile(home, R.id.navigation_data_source);
        RecyclerView sources = Screens.list(main, 1);
        assertEquals("Sites", ((TextView) sources.getChildAt(0).findViewById(R.id.name)).getText().toString());
        Screens.tap(sources, 0);
        return main;
    }

    private static RecyclerView rows(DataSourceViewerActivity viewer) {
        RecyclerView rows = (RecyclerView) viewer.findViewById(R.id.values);
        // Nothing lays out the list on its own, so each poll measures and lays it out at a fixed
        // 480 by 1600 pixels; loading is done when four rows are bound and the fourth row's first
        // cell has text.
        Host.until("rows", () -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 1600);
            return rows.getChildCount() == 4 && !cells(rows, 3).isEmpty() && !cells(rows, 3).get(0).isEmpty();
        });
        return rows;
    }

    private static List<String> cells(RecyclerView rows, int row) {
        // Each row holds its own nested list of cells, read in child order.
        RecyclerView cells = (RecyclerView) rows.getChildAt(row).findViewById(R.id.data_source_row);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            texts.add(((TextView) cells.getChildAt(i).findViewById(R.id.value)).getText().toString());
        }
        return texts;
    }

    private static void pick(RecyclerView rows, int row) {
        rows.getChildAt(row).findViewById(R.id.data_source_row_item).performClick();
        // One step of the host lets the click update the selection and the action mode before the
        // next check.
        Host.step();
    }

    private static List<String> sorted(List<String> texts) {
        // Sorts a copy so the screen's list is left as it was.
        List<String> copy = new ArrayList<>(texts);
        Collections.sort(copy);
        return copy;
    }
}
