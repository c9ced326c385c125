// Stand-in for the server API's interaction actions.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR, PHYSICAL }
