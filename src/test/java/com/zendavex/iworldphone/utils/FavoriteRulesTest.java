/*
 * Checks the favorites list: case-blind filtering in the adapter, and that route briefs are told
 * apart by key, can be removed and stored back at an index.
 */
package com.zendavex.iworldphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteRulesTest {

	private static RouteFavorite favorite(String name) {
		RouteFavorite favorite = new RouteFavorite();
		favorite.setName(name);
		return favorite;
	}

	@Test
	public void filterIgnoresCaseAndAnEmptyFilterKeepsAll() {
		PathUtil.storeRouteFavorite(favorite("Hill climb"));
		PathUtil.storeRouteFavorite(favorite("River side"));
		FavoriteListViewAdapter adapter = new FavoriteListViewAdapter(RuntimeEnvironment.getApplication());
		// hILL matches Hill climb whatever the case.
		adapter.setItems(PathUtil.getRouteBriefs(), "hILL");
		assertEquals(1, adapter.getCount());
		assertEquals("Hill climb", ((RouteBrief) adapter.getItem(0)).getName());
		// An empty filter keeps both.
		adapter.setItems(PathUtil.getRouteBriefs(), "");
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void briefsAreFoundByKeyRemovedWithoutTheFavoriteAndPutBackAtTheirIndex() {
		PathUtil.storeRouteFavorite(favorite("A"));
		PathUtil.storeRouteFavorite(favorite("Same"));
		// Two favorites with one name get separate briefs.
		PathUtil.storeRouteFavorite(favorite("Same"));
		List<RouteBrief> briefs = PathUtil.getRouteBriefs();
		RouteBrief second = briefs.get(1);
		// A fresh read finds the brief by its key, not by its name.
		assertEquals(1, PathUtil.getRouteBriefs().indexOf(second));
		// Same name but a different key, so the briefs are not equal.
		assertFalse(second.equals(briefs.get(2)));

		PathUtil.removeRouteBrief(second);
		// Two of the three stored in this test remain, so each test starts with an empty store.
		assertEquals(2, PathUtil.getRouteBriefs().size());
		assertEquals(-1, PathUtil.getRouteBriefs().indexOf(second));
		// The removed brief still yields its favorite.
		assertNotNull(second.toRouteFavorite());
		assertEquals("Same", second.toRouteFavorite().getName());

		// Back at index 1, the list equals the one read before the removal.
		PathUtil.storeRouteBrief(1, second);
		assertEquals(briefs, PathUtil.getRouteBriefs());
	}
}
