// Stand-in for the image picker's picked image (not served by any registry): a name and the
// file path of one page image.
package com.esafirm.imagepicker.model;

public class Image {

    private final String name;
    private final String path;

    public Image(long id, String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
