/*
 * Plain holder for a fan entry: numeric id, name, photo, museum, two signature texts, phone state
 * and a count, with getters and setters for each.
 */
package com.quarivik.collection.data;

/**
 * @explain FansData 类
 */
public class FansData {
    /**
     * The fields are public, so callers can read or write them directly as well as through the
     * accessors.
     */
    public int id;
    public String name;
    public String photo;
    public String museum;
    public String sign;
    public String phone_state;
    public String museum_sign;
    /**
     * num is kept as a String here, while FouseData keeps its count as an int.
     */
    public String num;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getMuseum() {
        return museum;
    }

    public void setMuseum(String museum) {
        this.museum = museum;
    }

    public String getMuseum_sign() {
        return museum_sign;
    }

    public void setMuseum_sign(String museum_sign) {
        this.museum_sign = museum_sign;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPhone_state() {
        return phone_state;
    }

    public void setPhone_state(String phone_state) {
        this.phone_state = phone_state;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
