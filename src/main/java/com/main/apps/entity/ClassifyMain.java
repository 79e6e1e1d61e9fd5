package com.main.apps.entity;

/**
 * 首页/攻略分类的一格：图片、说明、分类号
 */
public class ClassifyMain {

    private String imgPath;
    private String tv_des;
    private int classCode;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getTv_des() {
        return tv_des;
    }

    public void setTv_des(String tv_des) {
        this.tv_des = tv_des;
    }

    public int getClassCode() {
        return classCode;
    }

    public void setClassCode(int classCode) {
        this.classCode = classCode;
    }
}
