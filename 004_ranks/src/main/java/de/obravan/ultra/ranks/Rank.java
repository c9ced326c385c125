package de.obravan.ultra.ranks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A rank definition. */
final class Rank {

    final String id;
    String display;              // display name, MiniMessage
    String prefix = "";          // chat prefix, MiniMessage
    String suffix = "";          // chat suffix, MiniMessage
    int weight;                  // higher = more important
    /**
     * Kept as names, not as enum values.
     */
    String nameColor = "WHITE";  // name color
    String icon = "NAME_TAG";    // icon material

    String description = "";     // short MiniMessage description

    // permissions granted by this rank
    final Map<String, Boolean> permissions = new LinkedHashMap<>();
    /**
     * Holds rank ids. The LuckPerms import fills them lower-cased.
     */
    final List<String> parents = new ArrayList<>(); // inherited ranks

    // shop price and how long a purchase lasts
    double price;
    /**
     * A duration string. "permanent" is the default.
     */
    String purchaseDuration = "permanent";

    Rank(String id) {
        this.id = id;
        // The id doubles as the display name until one is set.
        this.display = id;
    }
}
