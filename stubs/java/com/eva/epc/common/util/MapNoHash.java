// Stand-in for the UI helper library the app uses: a map that keeps insertion order.
package com.eva.epc.common.util;

import java.util.LinkedHashMap;

public class MapNoHash<K, V> extends LinkedHashMap<K, V>
{
}
