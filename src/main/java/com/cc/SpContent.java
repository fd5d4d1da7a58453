/*
 * Carries the text, media paths and links for one share request.
 */
package com.cc;

public class SpContent extends com.rensabex.Object {
    public String image;
    public String text;
    public String thumb;
    public String hint;
    public String music;
    public String musicweb;
    public int idQuestion;
}
