/*
 * Holds a player's id and name as plain mutable values; ElmerenSdk takes the id at setPlayer and
 * reads both when it builds a page's metadata.
 */
package com.elmeren.sdk.android;

/**
 * The player the support centre is opened for. The setters return this player, so calls chain.
 */
public class ElmerenPlayer {
  private String id;
  private String name;

  public ElmerenPlayer setId(String id) {
    this.id = id;
    return this;
  }

  public ElmerenPlayer setName(String name) {
    this.name = name;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
