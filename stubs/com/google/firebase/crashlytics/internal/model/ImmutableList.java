/* Stand-in for Firebase Crashlytics' list helper (not served by any registry): an unmodifiable
 * list of the given items. */
package com.google.firebase.crashlytics.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutableList {

    private ImmutableList() {
    }

    @SafeVarargs
    public static <E> List<E> from(E... items) {
        List<E> list = new ArrayList<>(items.length);
        for (E item : items) {
            list.add(item);
        }
        return Collections.unmodifiableList(list);
    }
}
