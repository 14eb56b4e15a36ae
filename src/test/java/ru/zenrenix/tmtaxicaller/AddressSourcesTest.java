/*
 * Checks two address sources. ForwardGeoCodingResultsCombiner passes a single address on only
 * after both the local and the Yandex answers have arrived, keeping the one nearer the search
 * point. LocalDb.getNearest keeps to a radius in metres and a maximum count.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.EmptyGeoInfo;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.ForwardGeoCodingResultsCombiner;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class AddressSourcesTest extends AppTest {

    // Тверская улица, 7
    private static final GeoUtils.CommonGeoPoint POINT = new GeoUtils.CommonGeoPoint(55.7589, 37.6107);

    /**
     * Results are compared by toString, so these checks follow each item's display text.
     */
    private static List<String> strings(List<?> items) {
        List<String> result = new ArrayList<>();
        for (Object item : items)
            result.add(item.toString());
        return result;
    }

    /** The local answer, then the Yandex one: what the combiner hands on. */
    private static List<String> combine(DbAndTMAddresses.AddressItem local, SuggestItem yandex) {
        List<SuggestItem> results = new ArrayList<>();
        // results::add is the combiner's output, so results gathers whatever it hands on.
        ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(POINT, results::add);
        combiner.addAddressItems(new ArrayList<>(List.of(local)));
        // Nothing may be handed on while the Yandex answer is still missing.
        assertTrue(results.isEmpty());
        combiner.addSingleItem(yandex);
        return strings(results);
    }

    @Test
    public void aCombinedSourceHandsOnTheNearerAddressOnce() {
        Context context = RuntimeEnvironment.getApplication();
        DbAndTMAddresses.POI metro = new DbAndTMAddresses.POI("метро Охотный Ряд", "Москва", 55.7577, 37.6160);
        DbAndTMAddresses.House house = new DbAndTMAddresses.House("7", new DbAndTMAddresses.Street("Тверская улица", "Москва"), "Москва", 55.7589, 37.6107);

        // The local metro lies off POINT and the Yandex house lies at POINT itself, so the house
        // wins. The next case swaps the sources, and the house still wins.
        assertEquals(List.of("Тверская улица, 7, Москва"),
                combine(metro, new ApiWrapper.GeoInfo(context, "Тверская улица", "7", "Москва", null, POINT)));
        assertEquals(List.of("Тверская улица, 7, Москва"),
                combine(house, new ApiWrapper.GeoInfo(context, null, null, "Москва", "метро Охотный Ряд", new GeoUtils.CommonGeoPoint(55.7577, 37.6160))));
        // Yandex found nothing there: its empty answer at the point itself gives way
        assertEquals(List.of("метро Охотный Ряд, Москва"), combine(metro, new EmptyGeoInfo(context, POINT)));
    }

    @Test
    public void theLocalDatabaseKeepsToTheDistanceAndTheCount() {
        Context context = RuntimeEnvironment.getApplication();
        LocalDb.checkLoad(context);
        LocalDb db = LocalDb.instance(context);
        // 13 lies 327 m away, the metro 357 m, the street's own point is left out
        assertEquals(List.of("Тверская улица, 7, Москва", "Тверская улица, 13, Москва"), strings(db.getNearest(55.7589, 37.6107, 350, 10)));
        // At 400 m the metro is in range, but a count of 2 keeps only the two nearest houses; with
        // a count of 10, all three come back.
        assertEquals(List.of("Тверская улица, 7, Москва", "Тверская улица, 13, Москва"), strings(db.getNearest(55.7589, 37.6107, 400, 2)));
        assertEquals(3, db.getNearest(55.7589, 37.6107, 400, 10).size());
    }
}
