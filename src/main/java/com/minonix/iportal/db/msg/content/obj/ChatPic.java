/*
 * Adds no members, so it inherits ChatThumb's fields and accessors unchanged.
 */
package com.minonix.iportal.db.msg.content.obj;

public class ChatPic extends ChatThumb{
}
