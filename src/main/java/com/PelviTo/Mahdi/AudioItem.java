package com.PelviTo.Mahdi;

/**
 * One track of a playlist: the URL of its file (http(s) or file), its title, its description and
 * its entry of the track-types array.
 */
final class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
