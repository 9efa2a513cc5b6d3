package com.lormevio.accounting.net.data;

/**
 * A captcha: the Base64 text of its PNG.
 */
public class ImgCodeData {
    private String image;

    public String getImage() {
        return image;
    }
}
