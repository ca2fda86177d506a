package javax.microedition.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.game.core.Game;
import com.game.core.J2meTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(J2meTestRunner.class)
public class RecordStoreTest {
	@Before
	public void setUp() {
		Game.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void reopenedStoreHoldsWhatWasFlushed() {
		RecordStore store = RecordStore.open("fishflyarpg5", true);
		int id = store.addRecord(new byte[] { 1, 2 }, 0, 2);
		// Record ids start at 1.
		assertEquals(1, id);
		store.setRecord(id, new byte[] { 7, 8, 9 }, 0, 3);
		store.addRecord(new byte[] { 4 }, 0, 1);
		store.flush();

		RecordStore again = RecordStore.open("fishflyarpg5", true);
		// setRecord replaces record 1 without adding one, so 2 records remain.
		assertEquals(2, again.getRecordCount());
		assertArrayEquals(new byte[] { 7, 8, 9 }, again.getRecord(1));
		RecordIterator it = again.enumerate(null, null, false);
		// The ids 1 and 2 sum to 3 in either order.
		int ids = it.nextId() + it.nextId();
		assertEquals(3, ids);
		assertFalse(it.hasMore());
	}

	@Test
	public void unflushedRecordsAreNotKept() {
		RecordStore store = RecordStore.open("smsCount", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		// A store opened again before flush sees none of the added records.
		assertEquals(0, RecordStore.open("smsCount", true).getRecordCount());
	}
}
