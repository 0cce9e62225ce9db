/*
 * Drives a SimpleListAdapter of "key:content" strings and logs the observer callbacks it fires
 * when the list is replaced. update loads a, b and c, waits on the main looper until they are in,
 * and registers the Log observer. It then swaps in a list that drops a, changes b, keeps c and
 * adds d. Both the synchronous and the asynchronous adapter must report one insert, one change
 * carrying the new item as payload, and one remove. A null list must empty the adapter.
 */
package ru.vellanix.core;

import static org.junit.Assert.assertEquals;
import static ru.vellanix.apps.ultima.host.RobolectricHost.runMainLooper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellanix.core.widget.recyclerview.SimpleListAdapter;

/** SimpleListAdapter diffs new items against the old ones (RecyclerViewAdapterHelper, ListDiffCallback). */
@RunWith(RobolectricTestRunner.class)
public class SimpleListAdapterTest {

    /** Items are "key:content"; rows are the same item when the keys match. */
    static final class Adapter extends SimpleListAdapter<String, RecyclerView.ViewHolder> {
        Adapter(boolean async) {
            super(async);
        }

        @Override
        protected boolean areItemsSame(String oldItem, String newItem) {
            // Only the text before the colon identifies a row, so "b:1" and "b:2" count as one
            // item with changed content, which the diff reports as a change instead of a remove
            // and an insert.
            return oldItem.split(":")[0].equals(newItem.split(":")[0]);
        }

        @Override
        protected void onBindViewHolder(RecyclerView.ViewHolder holder, String item, int position) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A bare View is enough because binding does nothing and only the notifications are
            // checked.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }
    }

    static final class Log extends RecyclerView.AdapterDataObserver {
        final List<String> events = new ArrayList<>();

        @Override
        public void onItemRangeInserted(int start, int count) {
            events.add("insert " + start + "+" + count);
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            events.add("remove " + start + "+" + count);
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            // The payload is logged as text, so the expected "change 1+1 b:2" shows the adapter
            // passes the new item as the change payload.
            events.add("change " + start + "+" + count + " " + payload);
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            events.add("move " + from + ">" + to);
        }
    }

    private static List<String> update(Adapter adapter) {
        adapter.setItems(Arrays.asList("a:1", "b:1", "c:1"));
        // The test spins the main looper until three items are counted, so the first list is fully
        // applied before the observer is registered and its inserts stay out of the log.
        runMainLooper(5_000, () -> adapter.getItemCount() == 3);
        final Log log = new Log();
        adapter.registerAdapterDataObserver(log);
        adapter.setItems(Arrays.asList("b:2", "c:1", "d:1"));
        return log.events;
    }

    @Test
    public void newItemsDispatchOnlyTheDifferences() {
        final Adapter adapter = new Adapter(false);
        final List<String> events = update(adapter);
        assertEquals(3, adapter.getItemCount());
        // From a,b,c to b,c,d: d is inserted at 3 after the three old rows, b at 1 changes, then a
        // at 0 is removed, leaving three rows; the diff dispatches from the end of the list
        // backwards, which gives this order.
        assertEquals(Arrays.asList("insert 3+1", "change 1+1 b:2", "remove 0+1"), events);
    }

    @Test
    public void asyncItemsArriveOnTheMainThread() {
        final Adapter adapter = new Adapter(true);
        final List<String> events = update(adapter);
        // The async diff finishes later, so the events are only checked once the looper has
        // delivered them.
        runMainLooper(5_000, () -> !events.isEmpty());
        assertEquals(Arrays.asList("insert 3+1", "change 1+1 b:2", "remove 0+1"), events);
    }

    @Test
    public void nullItemsClearTheList() {
        final Adapter adapter = new Adapter(false);
        adapter.setItems(Arrays.asList("a:1"));
        // A null list is taken as empty and removes the remaining row.
        adapter.setItems(null);
        assertEquals(0, adapter.getItemCount());
    }

}
