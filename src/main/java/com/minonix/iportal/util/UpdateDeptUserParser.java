/*
 * Collects department and user changes from a JSON stream delivered through json-simple
 * ContentHandler callbacks. startObjectEntry records the current key, and startArray switches
 * dataSet when that key names the orgs or users array. startObject begins a fresh Department or
 * User, primitive fills its fields by key, and endObject files the finished record into the public
 * create, update or delete lists by its operator code. Top-level values such as version, count,
 * top and needclear land in public fields, while a status of 0 or any reason marks an error. Every
 * callback returns false, which makes json-simple return after each event, and isEnd tells whether
 * the stream or an error has finished.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

public class UpdateDeptUserParser implements ContentHandler{
	private Department dept;
	private User user;
	
	/**
	 * Operator codes that endObject compares with each record: 0 create, 1 update, 2 delete. A
	 * record with any other code is filed in no list.
	 */
	public static int Operator_Create = 0;
	public static int Operator_Update = 1;
	public static int Operator_Delete = 2;
	
	/**
	 * Set by endJSON or by a status 0 or reason field; isError is set only by the latter two.
	 */
	private boolean end = false;
	private boolean isError = false;
	
	/**
	 * Key and value of the latest entry, which primitive dispatches on.
	 */
	private Object value = "";
	private String key = "";
	
	/**
	 * Holds orgs, users or empty, and chooses which record primitive and endObject act on. It
	 * starts empty, so values before the first array only reach the top-level checks.
	 */
	private String dataSet = "";
	
	public String ouVersion = "";
	public String permissions = "";
	public int count = 0;
	public String errorMsg = "";
	
	
	public boolean isEnd() {
		return end;
	}
	public boolean isError() {
		return isError;
	}
	public ArrayList<Department> newDepartmentList = new ArrayList<Department>();
	public ArrayList<DepartmentUser> newDeptUserList = new ArrayList<DepartmentUser>();
	public ArrayList<User> newUserList = new ArrayList<User>();
	public ArrayList<Department> updateDepartmentList = new ArrayList<Department>();
	public ArrayList<User> updateUserList = new ArrayList<User>();
	/**
	 * The delete lists hold ids, not records.
	 */
	public List<Long> delDeptList = new ArrayList<Long>();
	public List<Long> delUserList = new ArrayList<Long>();
	public String topOrgs;//顶级单位用逗号“，”隔开
	public boolean needclear = false;
	
	public UpdateDeptUserParser() {
	}
	@Override
	public void endJSON() throws ParseException, IOException {
		end = true;
		processData();
	}
	@Override
	public boolean startArray() throws ParseException, IOException {
		// Only an array opened under the key orgs or users changes dataSet; any other array leaves
		// it as it was.
		if (key.equals("orgs")) {
			dataSet = "orgs";
		}else if (key.equals("users")) {
			dataSet = "users";
		}
		return false;
	}
	@Override
	public void startJSON() throws ParseException, IOException {
	}
	@Override
	public boolean startObject() throws ParseException, IOException {
		if (dataSet.equals("orgs")) {
			dept = new Department();
		}else if (dataSet.equals("users")) {
			user = new User();
			// Each user also gets a DepartmentUser ready for its first department link.
			deptUser =  new DepartmentUser();
		}
		return false;
	}
	@Override
	public boolean startObjectEntry(String key) throws ParseException,IOException {
		this.key = key;
		if (key.equals("result")) {
		}
		return false;
	}
	@Override
	public boolean primitive(Object value) throws ParseException, IOException {
		// The top-level checks below run for every key, including keys inside records, before the
		// record-specific ones.
		this.value = value;
		if (key.equals("status")) {
			// A status string of 0 ends parsing as an error, and errorMsg holds that status value
			// itself.
			if (this.value.equals("0")) {
				end = true;
				isError = true;
				errorMsg = (String) value;
			}
		}else if (key.equals("reason")) {
			errorMsg = (String) value;
			isError = true;
			end = true;
		}else if (key.equals("permissions")) {
			permissions = (String) value;
		}else if (key.equals("version")) {
			this.ouVersion = (String) this.value;
		}else if(key.equals("count")){
			this.count = Integer.parseInt(this.value.toString());
		}else if(key.equals("top")){
			this.topOrgs = (String) this.value;
		}else if(key.equals("needclear")){
			// A Boolean is used directly, and an Integer counts only when it equals 1. Any other
			// type leaves needclear unchanged.
			if(this.value instanceof Boolean){
				this.needclear = (Boolean)this.value;
			}else if(this.value instanceof Integer){
				this.needclear = (Integer)this.value==1;
			}
		}
		if (dataSet.equals("orgs")) {
			if (dept!=null) {
				// An id may be a Long or a numeric string. An empty string becomes 0, and other
				// types leave the id unchanged.
				if (key.equals("id")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						dept.setId(ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						if (ivalue.equals("")) {
							dept.setId(0);
						}else {
							dept.setId(Long.parseLong(ivalue));
						}
					}
				}else if (key.equals("parentId")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						dept.setParentDeptId(ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						if (ivalue.equals("")) {
							dept.setParentDeptId(0);
						}else {
							dept.setParentDeptId(Long.parseLong(ivalue));
						}
					}
				}else if (key.equals("name")) {
					dept.setName((String) this.value);
				}else if (key.equals("path")) {
					dept.setPath((String) this.value);
				}else if (key.equals("sort")) {
					// Concatenating with an empty string lets sort arrive as a number or a string;
					// for example, Long 5 becomes 5.
					dept.setSort(Integer.parseInt(this.value + ""));
				}else if (key.equals("operator")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						dept.setOperator((int) ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						if (ivalue.equals("")) {
							dept.setOperator(0);
						}else {
							dept.setOperator(Integer.parseInt(ivalue));
						}
					}
				}
			}
		}else if (dataSet.equals("users")) {
			if (user!=null) {
				if (key.equals("id")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						user.setId(ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						if (ivalue.equals("")) {
							user.setId(0);
						}else {
							user.setId(Long.parseLong(ivalue));
						}
					}
				}else if (key.equals("userName")) {
					user.setUserName((String) this.value);
				}else if (key.equals("headUrl")) {
					user.setIconUrl((String) this.value);
				}else if (key.equals("Phone")) {
					user.setMobilePhone((String) this.value);
				}else if (key.equals("remark")) {
					user.setRemark((String) this.value);
				}else if (key.equals("Gender")) {
					user.setSex((String) this.value);
				}else if (key.equals("ContactTel")) {
					user.setTelephone((String) this.value);
				}else if (key.equals("Field21")) {
					user.setDormitoryAddr((String) this.value);
				}else if (key.equals("hasPhoto")) {
					// hasPhoto is read as a string, and only 1 is true. isActivated below goes
					// through concatenation, so both the number 1 and the string 1 are true.
					user.setHasPhoto(((String)this.value).equals("1") ? true : false);
				}else if (key.equals("operator")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						user.setOperator((int) ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						if (ivalue.equals("")) {
							user.setOperator(0);
						}else {
							user.setOperator(Integer.parseInt(ivalue));
						}
					}
				}else if (key.equals("orgId")) {
					if (this.value instanceof Long) {
						long ivalue = (Long) this.value;
						user.setOrgId(ivalue);
					}else if (this.value instanceof String) {
						String ivalue = (String) this.value;
						user.setOrgId(Long.parseLong(ivalue));
					}
				}else if (key.equals("pinyin")) {
					user.setPinyin((String) this.value);
				}else if (key.equals("Email")) {
					user.setEmail((String) this.value);
				}else if (key.equals("loginName")) {
					user.setLoginName((String) this.value);
				}else if (key.equals("Field4")) {
					user.setField4((String) this.value);
				}else if (key.equals("isActivated")) {
					user.setActivated(("" + this.value).equals("1") ? true : false);
				}else if (key.equals("Field18")) {
					user.setDormitoryTel((String) value);
				}else if (key.equals("sort")) {
					user.setSort(Integer.parseInt(this.value + ""));
				}else if (key.equals("mtc")) {
					user.setMtc((String) this.value);
				}else if (key.equals("mtn")) {
					user.setMtn((String) this.value);
				}else if (key.equals("orgIds")) {
					String ivalue = (String) this.value;
					user.setOrgIds(ivalue);
					}
			}
		}
		return false;
	}
	@Override
	public boolean endArray() throws ParseException, IOException {
		// Closing an array swaps dataSet instead of clearing it: after orgs it reads users, and
		// after users it reads orgs. Records that follow the users array are therefore treated as
		// departments.
		if (dataSet.equals("orgs")) {
			dataSet = "users";
		}else if (dataSet.equals("users")) {
			dataSet = "orgs";
		}
		return false;
	}
	
	private DepartmentUser deptUser;
	
	@Override
	public boolean endObject() throws ParseException, IOException {
		// A department goes into one list by its operator, and is skipped when that list already
		// contains it. dept is then cleared, so stray values before the next object change
		// nothing.
		if (dataSet.equals("orgs")) {
			if (dept!=null) {
				if (dept.getOperator() == Operator_Create) {
					if (!newDepartmentList.contains(dept)) {
						newDepartmentList.add(dept);
					}
				}else if (dept.getOperator() == Operator_Update) {
					if (!updateDepartmentList.contains(dept)) {
						updateDepartmentList.add(dept);
					}
				}else if (dept.getOperator() == Operator_Delete) {
					if (!delDeptList.contains(dept.getId())) {
						delDeptList.add(dept.getId());
					}
				}
				dept = null;
			}
		}else if (dataSet.equals("users") && user != null) {
			// Each non-empty entry of orgIds makes its own DepartmentUser, and the first reuses
			// the one from startObject. For example, 12,,30 gives links to departments 12 and 30.
			String orgIds = user.getOrgIds();
			if(orgIds != null){
				String[] orgIds_arry = orgIds.split(",");
				for(int i=0;i<orgIds_arry.length;i++){
					String orgId = orgIds_arry[i];
					if (orgId == null || orgId.length() == 0) {
						continue;
					}
					// 每个所属单位单独生成一条关联记录
					if (deptUser == null) {
						deptUser = new DepartmentUser();
					}
					deptUser.setDeptId(Long.parseLong(orgId));
					deptUser.setUserId(user.getId());
					deptUser.setSort(user.getSort());
					deptUser.setMtc(user.getMtc());
					deptUser.setMtn(user.getMtn());
					newDeptUserList.add(deptUser);
					deptUser=null;
				}
			}else{
				deptUser.setDeptId( user.getOrgId());
				deptUser.setUserId( user.getId());
				deptUser.setSort( user.getSort());
				deptUser.setMtc( user.getMtc());
				deptUser.setMtn( user.getMtn());
				newDeptUserList.add(deptUser);
				deptUser=null;
			}
			// The links above are recorded for every user, whatever its operator, deletes
			// included. The user itself is then filed by operator like a department.
			if (user != null) {
				if (user.getOperator() == Operator_Create) {
					if (!newUserList.contains(user)) {
						newUserList.add(user);
					}
				}else if (user.getOperator() == Operator_Update) {
					if (!updateUserList.contains(user)) {
						updateUserList.add(user);
					}
				}else if (user.getOperator() == Operator_Delete) {
					if (!delUserList.contains(user.getId())) {
						delUserList.add(user.getId());
					}
				}
				deptUser = null;
				user = null;
			}
		}
		// Cleared so that a value arriving before the next entry matches no field.
		key = "";
		return false;
	}
	@Override
	public boolean endObjectEntry() throws ParseException, IOException {
		return false;
	}
	
	public void processData(){
		
	}
}
