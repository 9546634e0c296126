/*
 * An ORMLite row for table t_m_folder, keyed by id, holding a folder's site, name, parent folder
 * id, sort order, child flag and four permission flags. The flags cover draft, delete, publish and
 * edit. All flags start false, which equals Java's default, so every permission is off until a
 * setter or a loaded row enables it. Accessors read or replace fields directly; nothing checks
 * that parentFolderId names a real row or that hasChild matches other rows.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_folder")
public class Folder implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 文件夹id */
    @DatabaseField(id = true)
    private long id;

    /**
     * Stored with no lookup or check against any site data.
     */
    @DatabaseField
    private long siteId;

    /** 文件夹名称 */
    @DatabaseField
    private String name;

    /** 父文件夹id */
    @DatabaseField
    private long parentFolderId;

    /**
     * Only stored; nothing in this class orders folders by it.
     */
    @DatabaseField
    private int sort;

    @DatabaseField
    private boolean hasChild = false;

    /**
     * Each permission flag is independent; nothing here makes one imply another.
     */
    @DatabaseField
    private boolean canDraft = false;

    @DatabaseField
    private boolean canDelete = false;

    @DatabaseField
    private boolean canPublish = false;

    @DatabaseField
    private boolean canEdit = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isCanDraft() {
        return canDraft;
    }

    public void setCanDraft(boolean canDraft) {
        this.canDraft = canDraft;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean isCanPublish() {
        return canPublish;
    }

    public void setCanPublish(boolean canPublish) {
        this.canPublish = canPublish;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

}
