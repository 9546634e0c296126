/*
 * Holds one address-book entry, either a person or a department, and carries it between the user,
 * friend and department records and a compact text form. An entry can be built from a User, a
 * Friend, a Department or a "type:(id)name" string, and it can be turned back into a Department or
 * User. Equality depends on the id together with the isDept flag, so a user and a department that
 * share an id stay distinct in sets and maps.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.io.Serializable;

/**
 * 通讯录条目，可表示用户或部门
 */
public class ContactItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The string constructor stores whatever text comes before the first colon as the type. It
     * does not check that text against these constants.
     */
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_SMS = "sms";
    public static final String TYPE_UC_U = "uc_u";
    public static final String TYPE_UC_G = "uc_g";
    public static final String TYPE_UC_O = "uc_o";
    public static final String TYPE_UC_A = "uc_a";
    public static final String TYPE_UC_C = "uc_c";
    public static final String TYPE_UC_B = "uc_b";
    private long id; // 用户或部门id
    private String photoUrl; // 图片链接
    private String name; // 姓名或部门名
    private boolean isDept; // 是否为部门
    private String sex; // 性别
    private String mobilePhone; // 手机号
    private String telephone; // 电话
    private String remark; // 备注
    private long parentDeptId; // 父部门id
    private boolean hasPhoto; // 是否有图片
    private boolean isFriend;
    private boolean isAdd = false; // 是否为添加的人员

    private String type; // 类型，如uc_u(用户)、uc_o(部门)、sms(短信)、email(邮件)
    private boolean noUser = false; // 是否非本系统用户
    private boolean isActivated = false; // 是否激活
    private boolean hasPerm = false; // 是否有权限查看部门下的用户
    /**
     * This flag is true only when the parsed string ends in ":r", or when it is set directly.
     */
    private boolean cascade = false; // 是否联级、递归选择
      
    /**
     * Apart from the type, every field keeps its Java default here: null strings, a zero id and
     * false flags.
     */
    public ContactItem(){
        type = TYPE_UC_U;
    }
    
    /**
     * Parses "type:(id)name" with an optional ":r" suffix. For example, "uc_u:(12)Alice:r" gives
     * type "uc_u", cascade true, middle part "(12)Alice", name "Alice" and id 12.
     */
    public ContactItem(String str){
        int start = str.indexOf(":");
        // With no colon, start is -1, so the type becomes "" and the middle part is taken from
        // index 0, which is the whole string.
        if(start==-1){
            type = "";
        }else{
            type = str.substring(0, start);
        }
        String middleStr;   
        if(str.endsWith(":r")){
            middleStr = str.substring(start+1, str.length()-2);
            cascade = true;
        }else{
            middleStr = str.substring(start+1, str.length());
            cascade = false;
        }
        // The name is whatever remains after the greedy regex removes everything from the first
        // "(" to the last ")".
        name = middleStr.replaceAll("\\(.*\\)", "");

        // The id text is whatever comes before the name in the middle part, with the brackets
        // stripped. If the name is empty, indexOf returns 0, so intStr is empty and the id stays
        // 0.
        int index = middleStr.indexOf(name);
        if(index == -1){
            id = 0;
        }else{
        String intStr = middleStr.substring(0, index).replaceAll("\\(", "").replaceAll("\\)", "");
        if(intStr.length()==0){
            id = 0L;
        }else{
            // Parsing uses Integer.parseInt, so a non-numeric id, or one beyond int range, throws
            // NumberFormatException.
            id = Integer.parseInt(intStr);
        }
        }
    }

    public ContactItem(User user) {
        this.photoUrl = user.getIconUrl();
        this.id = user.getId();
        this.isDept = false;
        this.mobilePhone = user.getMobilePhone();
        this.name = user.getUserName();
        this.remark = user.getRemark();
        this.sex = user.getSex();
        this.telephone = user.getTelephone();
        this.hasPhoto = user.isHasPhoto();
        this.isActivated = user.isActivated();
        this.parentDeptId =user.getOrgId();
        this.isFriend = false;
        this.type = TYPE_UC_U;
    }

    /**
     * A Friend supplies no phone numbers, sex or parent department, so those fields stay null or
     * 0. This is the only constructor that sets isFriend to true.
     */
    public ContactItem(Friend friend) {
        this.photoUrl = friend.getIconUrl();
        this.id = friend.getUserId();
        this.isDept = false;
        this.name = friend.getUserName();
        this.remark = friend.getRemark();
        this.hasPhoto = friend.isHasPhoto();
        this.isActivated = friend.isActivated();
        this.isFriend = true;
        this.type = TYPE_UC_U;
    }

    /**
     * Sex and the phone fields stay null. hasPerm is copied so that cascade or permission checks
     * on the entry reflect the department record.
     */
    public ContactItem(Department dept) {
        this.id = dept.getId();
        this.photoUrl = dept.getIconUrl();
        this.name = dept.getName();
        this.parentDeptId = dept.getParentDeptId();
        this.hasPerm = dept.isHasPerm();
        this.isDept = true;
        this.isFriend = false;
        this.type = TYPE_UC_O;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDept() {
        return isDept;
    }

    public void setDept(boolean isDept) {
        this.isDept = isDept;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getParentDeptId() {
        return parentDeptId;
    }

    public void setParentDeptId(long parentDeptId) {
        this.parentDeptId = parentDeptId;
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
 
    /**
     * Copies only the department-relevant fields. Person-only fields and the type are not carried
     * over.
     */
    public Department convert2Department(){
        Department department = new Department();
        department.setIconUrl(this.photoUrl);
        department.setId(this.id);
        department.setName(this.name);
        department.setParentDeptId(this.parentDeptId);
        department.setHasPerm(this.hasPerm);
        return department;
    }
    
    /**
     * Copies the person fields and the activation flag. parentDeptId, isFriend and the type have
     * no counterpart set here.
     */
    public User convert2User(){
        User user = new User();
        user.setIconUrl(this.photoUrl);
        user.setId(this.id);
        user.setMobilePhone(this.mobilePhone);
        user.setRemark(this.remark);
        user.setSex(this.sex);
        user.setTelephone(this.telephone);
        user.setUserName(this.name);
        user.setHasPhoto(this.hasPhoto);
        user.setActivated(this.isActivated);
        user.setHasPhoto(this.hasPhoto);
        return user;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    public boolean isNoUser() {
        return noUser;
    }

    public void setNoUser(boolean noUser) {
        this.noUser = noUser;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. isDept is left out,
        // so a user and a department with the same id share a hash but still compare unequal.
        return (int) (prime + (id ^ (id >>> 32)));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain ContactItem
        // even when the ids match.
        if (getClass() != obj.getClass())
            return false;
        ContactItem other = (ContactItem) obj;
        if (id != other.id)
            return false;
        // The same id can belong to both a user and a department, so isDept must also match for
        // two entries to be equal.
        if (isDept != other.isDept)
            return false;
        return true;
    }

}
