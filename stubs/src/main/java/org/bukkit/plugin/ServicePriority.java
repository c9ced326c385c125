// Stand-in for the server API's ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority { Normal, High }
