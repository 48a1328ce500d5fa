package com.quarivik.collection.data;

/**
 * 图片数据
 */
public class PhotoImage {
}
