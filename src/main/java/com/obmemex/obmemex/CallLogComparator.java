/*
 * Orders call-log rows, each a List holding a timestamp string at index 4, for use in a sort.
 */
package com.obmemex.obmemex;

import java.util.Comparator;
import java.util.List;

final class CallLogComparator implements Comparator {
  final PhoneFragment phoneFragment;

  CallLogComparator(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  /**
   * Orders entries by the timestamp stored at index 4, newest first.
   */
  public final int compare(final Object o1, final Object o2) {
    final List key1 = (List)o1;
    final List key2 = (List)o2;
    final int tstampflag1 =
        CommonGui.parseIntFlag((String)key1.get(4), 0);
    final int tstampflag2 =
        CommonGui.parseIntFlag((String)key2.get(4), 0);
    // Subtracting the first row's value from the second's gives descending order: rows stamped 200
    // and 100 return 100 - 200 = -100, so the row stamped 200 sorts first.
    return tstampflag2 - tstampflag1;
  }
}
