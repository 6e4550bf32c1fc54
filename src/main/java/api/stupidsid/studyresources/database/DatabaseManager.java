/*
 * Keeps a local SQLite copy of course, semester, subject, question-paper, syllabus-module and
 * notification data, and serves it back as lists of string maps. SQLiteOpenHelper opens the file
 * and calls onCreate on first use to build the six tables. Each other method gets a connection,
 * kept in the shared myDB field or a local, and runs one insert, delete, update or query on it.
 * Insert methods copy named keys from a caller's HashMap into ContentValues, and read methods copy
 * chosen columns from each cursor row into a new HashMap in row order. Only notifications has a
 * key and only insertCourseData checks for duplicates, so other repeated inserts add duplicate
 * rows unless the table is first emptied by a truncate method or checked with an is...In...
 * method.
 */
package api.stupidsid.studyresources.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import api.stupidsid.studyresources.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every table column except notif_id is declared VARCHAR, so values are stored and read back as
 * text; numeric work such as the SUMs in getQpAndViaTotal relies on SQLite converting that text.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Passed to the helper as the schema version; since onUpgrade is empty, raising it leaves
     * existing tables and rows as they are.
     */
    private static int DB_VERSION = 1;
    private static final String DB_NAME = "sylavex.db";
    /**
     * Connection shared by most methods: each reassigns it from getWritableDatabase or
     * getReadableDatabase before use, so its value only reflects the last call, and
     * isSubjectIdInModules is the one method that closes it.
     */
    SQLiteDatabase myDB;


    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_QP_TABLE = "CREATE TABLE IF NOT EXISTS question_papers ( qp_id VARCHAR DEFAULT NULL, subject_id VARCHAR DEFAULT NULL, qp_date VARCHAR DEFAULT NULL, qp_url VARCHAR DEFAULT NULL, is_error VARCHAR DEFAULT NULL, qp_is_solved VARCHAR DEFAULT NULL, qp_is_old VARCHAR DEFAULT NULL )";

    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_SUBJECTS_TABLE = "CREATE TABLE IF NOT EXISTS subjects ( subject_id VARCHAR DEFAULT NULL, product_id VARCHAR DEFAULT NULL, subject_name VARCHAR DEFAULT NULL, exam_date VARCHAR DEFAULT NULL, is_elective VARCHAR DEFAULT NULL, is_solving_open VARCHAR DEFAULT NULL, syllabus_scheme VARCHAR DEFAULT NULL, current_syllabus_scheme VARCHAR DEFAULT NULL, qp_solved_count VARCHAR DEFAULT NULL, viva_ans_count VARCHAR DEFAULT NULL, subject_shows_buy_solutions VARCHAR DEFAULT NULL, books_available VARCHAR DEFAULT NULL, books_count VARCHAR DEFAULT NULL, qp_count VARCHAR DEFAULT NULL)";

    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_SEMESTER_TABLE = "CREATE TABLE IF NOT EXISTS semesters ( semester_id VARCHAR DEFAULT NULL, course_id VARCHAR DEFAULT NULL, semester_name VARCHAR DEFAULT NULL )";

    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_COURSE_TABLE = "CREATE TABLE IF NOT EXISTS course ( institute_course_id VARCHAR DEFAULT NULL, institute_id VARCHAR DEFAULT NULL, course_id VARCHAR DEFAULT NULL, course_name VARCHAR DEFAULT NULL, course_abbr VARCHAR DEFAULT NULL, course_degree VARCHAR DEFAULT NULL )";

    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_MODULES_TABLE = "CREATE TABLE IF NOT EXISTS modules ( subject_id VARCHAR DEFAULT NULL, product_id VARCHAR DEFAULT NULL, subject_name VARCHAR DEFAULT NULL, subject_abbr VARCHAR DEFAULT NULL, term_title VARCHAR DEFAULT NULL, course_id VARCHAR DEFAULT NULL, course_name VARCHAR DEFAULT NULL, institute_id VARCHAR DEFAULT NULL, institute_name VARCHAR DEFAULT NULL, institute_abbr VARCHAR DEFAULT NULL, qp_solved_count VARCHAR DEFAULT NULL, viva_ans_count VARCHAR DEFAULT NULL, modules_count VARCHAR DEFAULT NULL, bookmarks_count VARCHAR DEFAULT NULL, freq_ques_count VARCHAR DEFAULT NULL, imp_bookmarks_count VARCHAR DEFAULT NULL, module_id VARCHAR DEFAULT NULL, module_label VARCHAR DEFAULT NULL, module_name VARCHAR DEFAULT NULL, module_content VARCHAR DEFAULT NULL, module_hours VARCHAR DEFAULT NULL, module_ques_count VARCHAR DEFAULT NULL, module_ques_marks VARCHAR DEFAULT NULL, module_total_hours VARCHAR DEFAULT NULL, module_max_hours VARCHAR DEFAULT NULL )";

    /* SQL commands ------------------------------------------------------------------- */
    private static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS notifications ( notif_id INTEGER PRIMARY KEY AUTOINCREMENT, notif_title VARCHAR DEFAULT NULL, notif_content VARCHAR DEFAULT NULL, notif_unread VARCHAR DEFAULT NULL, notif_time VARCHAR DEFAULT NULL )";


    /**
     * The database file is opened lazily: nothing is created until the first getWritableDatabase
     * or getReadableDatabase call, which runs onCreate if the file does not yet exist.
     */
    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }


    /**
     * Runs once, when the helper first creates the database file; the statements use IF NOT
     * EXISTS, so the truncate methods below can re-run them without error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these statements does not matter, since no table references another.
        db.execSQL(CREATE_QP_TABLE);
        db.execSQL(CREATE_SUBJECTS_TABLE);
        db.execSQL(CREATE_SEMESTER_TABLE);
        db.execSQL(CREATE_COURSE_TABLE);
        db.execSQL(CREATE_MODULES_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);

        LogUtils.LOGD("SS", "TABLES CREATED");

    }

    /**
     * Empties the three per-semester tables (question papers, subjects, modules) while keeping
     * semesters and course. delete with a null where clause removes all rows but not the table, so
     * the CREATE ... IF NOT EXISTS statements that follow leave the tables as they are and only
     * build one that is absent.
     */
    public void truncateSemData(){
        myDB = this.getWritableDatabase();
        myDB.delete("question_papers", null, null);
        myDB.delete("subjects", null, null);
        myDB.delete("modules", null, null);
        //Create Tables
        myDB.execSQL(CREATE_QP_TABLE);
        myDB.execSQL(CREATE_SUBJECTS_TABLE);
        myDB.execSQL(CREATE_MODULES_TABLE);

    }
    /**
     * Same pattern for the semesters table alone: clears every row and re-runs its create
     * statement, which only acts if the table is missing.
     */
    public void truncateSemTable(){
        myDB = this.getWritableDatabase();
        myDB.delete("semesters", null, null);
        myDB.execSQL(CREATE_SEMESTER_TABLE);
    }
    /**
     * Clears every course row; afterwards insertCourseData accepts any course_id again, since its
     * duplicate check only sees rows present at insert time.
     */
    public void truncateCourseTable(){
        myDB = this.getWritableDatabase();
        myDB.delete("course", null, null);
        myDB.execSQL(CREATE_COURSE_TABLE);
    }
    /**
     * Adds one modules row per call, with subject, course and institute fields repeated on each
     * row. A key absent from queryValues gives null, which ContentValues stores as SQL NULL; no
     * check for an existing row is made, so calling it twice for the same module stores two rows.
     */
    public void insertModulesData(HashMap<String, String>queryValues){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subject_id", queryValues.get("subject_id"));
        values.put("product_id", queryValues.get("product_id"));
        values.put("subject_name", queryValues.get("subject_name"));
        values.put("term_title", queryValues.get("term_title"));
        values.put("course_name", queryValues.get("course_name"));
        values.put("institute_name", queryValues.get("institute_name"));
        values.put("qp_solved_count", queryValues.get("qp_solved_count"));
        values.put("viva_ans_count", queryValues.get("viva_ans_count"));
        values.put("modules_count", queryValues.get("modules_count"));
        values.put("bookmarks_count", queryValues.get("bookmarks_count"));
        values.put("freq_ques_count", queryValues.get("freq_ques_count"));
        values.put("imp_bookmarks_count", queryValues.get("imp_bookmarks_count"));
        values.put("module_id", queryValues.get("module_id"));
        values.put("module_name", queryValues.get("module_name"));
        values.put("module_content", queryValues.get("module_content"));
        values.put("module_hours", queryValues.get("module_hours"));
        values.put("module_ques_count", queryValues.get("module_ques_count"));
        values.put("module_ques_marks", queryValues.get("module_ques_marks"));
        values.put("module_total_hours", queryValues.get("module_total_hours"));
        values.put("subject_abbr", queryValues.get("subject_abbr"));
        values.put("course_id", queryValues.get("course_id"));
        values.put("institute_id", queryValues.get("institute_id"));
        values.put("institute_abbr", queryValues.get("institute_abbr"));
        values.put("module_label", queryValues.get("module_label"));
        values.put("module_max_hours", queryValues.get("module_max_hours"));


        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and that
        // value is not used here.
        db.insert("modules", null, values);
    }
    /**
     * Stores one question paper row. is_error is not set here, so new rows hold NULL in it until
     * setQuestionPaperHasError writes "1", and getQPList returns that NULL as a null map value.
     */
    public void insertQPs(HashMap<String, String>queryValues){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("qp_id", queryValues.get("qp_id"));
        values.put("subject_id", queryValues.get("subject_id"));
        values.put("qp_date", queryValues.get("qp_date"));
        values.put("qp_url", queryValues.get("qp_url"));
        values.put("qp_is_old", queryValues.get("qp_is_old"));
        values.put("qp_is_solved", queryValues.get("qp_is_solved"));

        db.insert("question_papers", null, values);
    }

    /**
     * Inserts a semester row linked to its course by course_id, the column getSemData and
     * isCourseIdInSem filter on.
     */
    public void insertSemData(HashMap<String, String>queryValues){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("semester_id", queryValues.get("semester_id"));
        values.put("course_id", queryValues.get("course_id"));
        values.put("semester_name", queryValues.get("semester_name"));
        db.insert("semesters", null, values);
    }

    /**
     * Inserts a course only if no stored row has the same course_id. The check reads the whole
     * course table and compares in Java with String.equals on each stored value. Example: stored
     * ids "5" and "7" with incoming "7" set in_array on the second row and nothing is inserted;
     * incoming "9" finds no match and one row is added.
     */
    public void insertCourseData(HashMap<String, String>queryValues){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from course", null);
        cursor.moveToFirst();
        boolean in_array = false;
        while (!cursor.isAfterLast()){
            // Once set, the flag stays true; the loop still runs to the last row, which does not
            // change the result.
            if(cursor.getString(cursor.getColumnIndex("course_id")).equals(queryValues.get("course_id") )){
                in_array = true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if(!in_array){
            ContentValues values = new ContentValues();
            values.put("institute_course_id", queryValues.get("institute_course_id"));
            values.put("institute_id", queryValues.get("institute_id"));
            values.put("course_id", queryValues.get("course_id"));
            values.put("course_name", queryValues.get("course_name"));
            values.put("course_abbr", queryValues.get("course_abbr"));
            values.put("course_degree", queryValues.get("course_degree"));
            db.insert("course", null, values);
        }


    }
    /**
     * Stores a notification marked unread. notif_id is the INTEGER PRIMARY KEY AUTOINCREMENT
     * column: a null id lets SQLite assign the next one, while an id already present makes the
     * insert fail, reported by insert returning -1, so a notification with a known id is not
     * stored twice.
     */
    public void insertNotifications(HashMap<String, String>queryValues){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("notif_id", queryValues.get("notif_id"));
        values.put("notif_title", queryValues.get("notif_title"));
        values.put("notif_content", queryValues.get("notif_content"));
        // Every new row starts unread; only updateNotificationCount changes this flag.
        values.put("notif_unread", "1");
        values.put("notif_time", queryValues.get("notif_time"));
        db.insert("notifications", null, values);
    }

    /**
     * Adds one subjects row. product_id is the column that getSubjectsList, isProductIdInSubjects
     * and getQpAndViaTotal filter by, and the counts are stored as the text given.
     */
    public void insertSubjects(HashMap<String, String>queryValues){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subject_id", queryValues.get("subject_id"));
        values.put("product_id", queryValues.get("product_id"));
        values.put("subject_name", queryValues.get("subject_name"));
        values.put("exam_date", queryValues.get("exam_date"));
        values.put("is_elective", queryValues.get("is_elective"));
        values.put("is_solving_open", queryValues.get("is_solving_open"));
        values.put("syllabus_scheme", queryValues.get("syllabus_scheme"));
        values.put("current_syllabus_scheme", queryValues.get("current_syllabus_scheme"));
        values.put("qp_solved_count", queryValues.get("qp_solved_count"));
        values.put("viva_ans_count", queryValues.get("viva_ans_count"));
        values.put("books_available", queryValues.get("books_available"));
        values.put("books_count", queryValues.get("books_count"));
        values.put("qp_count", queryValues.get("qp_count"));
        values.put("subject_shows_buy_solutions", queryValues.get("subject_shows_buy_solutions"));

        db.insert("subjects", null, values);
    }

    /**
     * Returns the question papers of one subject, each map holding date, url, old flag, id and
     * is_error; qp_is_solved is stored but not read here, and rows come in SQLite's order since no
     * ORDER BY is given.
     */
    public ArrayList<HashMap<String, String>> getQPList(String subject_id){
        myDB = this.getWritableDatabase();
        ArrayList<HashMap<String, String>> QPList = new ArrayList<HashMap<String, String>>();

        // String.valueOf on a null subject_id yields the text "null", so a null argument matches
        // only rows whose subject_id is that text, not rows holding SQL NULL.
        Cursor allrows = myDB.query("question_papers", new String [] {"qp_date", "qp_url", "qp_is_old", "qp_id", "is_error"}, "subject_id=?", new String[] {String.valueOf(subject_id)}, null, null, null );


        // moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        allrows.moveToFirst();
        while (!allrows.isAfterLast()) {

            HashMap<String, String> map = new HashMap<String, String>();
            // Column indexes are looked up again on every row; they are the same each time, which
            // is why getSubjectsList can fetch them once before its loop.
            int date_col = allrows.getColumnIndex("qp_date");
            int url_col = allrows.getColumnIndex("qp_url");
            int qp_old_col = allrows.getColumnIndex("qp_is_old");
            int qp_id_col = allrows.getColumnIndex("qp_id");
            int is_error_col = allrows.getColumnIndex("is_error");

            map.put("qp_date", allrows.getString(date_col));
            map.put("qp_url", allrows.getString(url_col));
            map.put("qp_is_old", allrows.getString(qp_old_col));
            map.put("qp_id", allrows.getString(qp_id_col));
            map.put("is_error", allrows.getString(is_error_col));

            QPList.add(map);
            allrows.moveToNext();

        }
        allrows.close();
        return QPList;
    }

    /**
     * Get Semester List
     * @param course_id course whose semesters are listed
     * @return SemList
     */
    public ArrayList<HashMap<String, String>> getSemData(String course_id){
        // Only semester_id and semester_name are copied into each map; course_id, though selected
        // by the * projection, is left out.
        myDB = this.getWritableDatabase();
        ArrayList<HashMap<String, String>> SemList = new ArrayList<HashMap<String, String>>();

        Cursor allrows = myDB.query("semesters", new String [] {"*"}, "course_id=?", new String[] {String.valueOf(course_id)}, null, null, null );


        allrows.moveToFirst();
        while (!allrows.isAfterLast()) {

            HashMap<String, String> map = new HashMap<String, String>();
            int semester_id = allrows.getColumnIndex("semester_id");
            int semester_name = allrows.getColumnIndex("semester_name");
            map.put("semester_id", allrows.getString(semester_id));
            map.put("semester_name", allrows.getString(semester_name));

            SemList.add(map);
            allrows.moveToNext();

        }
        allrows.close();
        return SemList;
    }

    /**
     * Lists the subjects of one product with id, name, qp_count, the buy-solutions flag and
     * exam_date; values come back as stored text, in no set order.
     */
    public ArrayList<HashMap<String, String>> getSubjectsList(String product_id){
        myDB = this.getWritableDatabase();
        ArrayList<HashMap<String, String>> SubList = new ArrayList<HashMap<String, String>>();
        String[] cols = new String[] {"subject_id", "subject_name", "qp_count", "subject_shows_buy_solutions","exam_date"};

        Cursor allrows = myDB.query("subjects", cols, "product_id = ?", new String[] {String.valueOf(product_id)}, null, null, null );

        // Indexes are resolved once, before the loop, against the fixed five-column projection.
        int subject_id = allrows.getColumnIndex("subject_id");
        int subject_name = allrows.getColumnIndex("subject_name");
        int qp_count = allrows.getColumnIndex("qp_count");
        int shows_buy_solution = allrows.getColumnIndex("subject_shows_buy_solutions");
        int exam_date = allrows.getColumnIndex("exam_date");

        allrows.moveToFirst();
        while (!allrows.isAfterLast()) {

            HashMap<String, String> map = new HashMap<String, String>();


            map.put("subject_id", allrows.getString(subject_id));
            map.put("subject_name", allrows.getString(subject_name));
            map.put("qp_count", allrows.getString(qp_count));
            map.put("subject_shows_buy_solutions", allrows.getString(shows_buy_solution));
            map.put("exam_date", allrows.getString(exam_date));

            SubList.add(map);
            allrows.moveToNext();

        }
        allrows.close();
        return SubList;
    }

    /**
     * Returns every stored course, unfiltered, with all six columns in each map; an empty table
     * gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getCourseData(){
        myDB = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> courseData = new ArrayList<HashMap<String, String>>();

        Cursor allrows = myDB.query("course", new String [] {"*"}, null,null, null, null, null);


        allrows.moveToFirst();
        while (!allrows.isAfterLast()) {

            HashMap<String, String> map = new HashMap<String, String>();
            int institute_course_id = allrows.getColumnIndex("institute_course_id");
            int institute_id = allrows.getColumnIndex("institute_id");
            int course_id = allrows.getColumnIndex("course_id");
            int course_name = allrows.getColumnIndex("course_name");
            int course_abbr = allrows.getColumnIndex("course_abbr");
            int course_degree = allrows.getColumnIndex("course_degree");

            map.put("institute_course_id", allrows.getString(institute_course_id));
            map.put("institute_id", allrows.getString(institute_id));
            map.put("course_id", allrows.getString(course_id));
            map.put("course_name", allrows.getString(course_name));
            map.put("course_abbr", allrows.getString(course_abbr));
            map.put("course_degree", allrows.getString(course_degree));

            courseData.add(map);

            allrows.moveToNext();

        }
        allrows.close();

        return courseData;
    }

    /**
     * Reports whether any module row exists for subject_id by counting the matches of a full-row
     * query. Unlike the other is...In... methods it closes the connection afterwards;
     * SQLiteOpenHelper opens a new one on the next get...Database call. The initial true in status
     * is overwritten in both branches.
     */
    public boolean isSubjectIdInModules(String subject_id){
        myDB = this.getReadableDatabase();
        boolean status = true;
        Cursor cursor = myDB.query("modules", new String [] {"*"}, "subject_id=?", new String[] {String.valueOf(subject_id)}, null, null, null);



        // getCount makes the query run; zero rows means no module for this subject is stored, any
        // other count means at least one is.
        if(cursor.getCount() == 0){
            cursor.close();
            myDB.close();
            status = false;
        }
        else{
            status = true;
            cursor.close();
            myDB.close();
        }

        return status;
    }

    /**
     * Returns the syllabus modules of one subject with id, label, name, content and hours, one map
     * per stored row, so a module inserted twice appears twice.
     */
    public ArrayList<HashMap<String, String>> getModulesData(String subject_id){
        ArrayList<HashMap<String, String>> modulesData = new ArrayList<HashMap<String, String>>();
        myDB = this.getReadableDatabase();
        String[] cols = new String[] {"module_id", "module_label", "module_name", "module_content", "module_hours"};
        Cursor cursor = myDB.query("modules", cols, "subject_id =?", new String[] {String.valueOf(subject_id)}, null, null, null);

        // Indexes are taken once from the five-column projection before the loop, as in
        // getSubjectsList.
        int module_id = cursor.getColumnIndex("module_id");
        int module_label = cursor.getColumnIndex("module_label");
        int module_name = cursor.getColumnIndex("module_name");
        int module_content = cursor.getColumnIndex("module_content");
        int module_hours = cursor.getColumnIndex("module_hours");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("module_id", cursor.getString(module_id));
            map.put("module_label", cursor.getString(module_label));
            map.put("module_name", cursor.getString(module_name));
            map.put("module_content", cursor.getString(module_content));
            map.put("module_hours", cursor.getString(module_hours));



            modulesData.add(map);
            cursor.moveToNext();

        }
        cursor.close();

        return modulesData;
    }

    /**
     * Same count test as isSubjectIdInModules but on subjects by product_id, and the connection
     * stays open; the initial true for status is always overwritten.
     */
    public boolean isProductIdInSubjects(String product_id){
        myDB = this.getReadableDatabase();
        boolean status = true;
        Cursor cursor = myDB.query("subjects", new String [] {"*"}, "product_id=?", new String[] {String.valueOf(product_id)}, null, null, null );

        if(cursor.getCount() == 0){
            status = false;
            cursor.close();
        }
        else{
            status = true;
            cursor.close();
        }

        return status;
    }

    /**
     * Tells whether semesters for course_id are stored: true when at least one semesters row
     * matches, false for none.
     */
    public boolean isCourseIdInSem(String course_id){
        myDB = this.getReadableDatabase();
        boolean status = true;
        Cursor cursor = myDB.query("semesters", new String [] {"*"}, "course_id=?", new String[] {String.valueOf(course_id)}, null, null, null );

        if(cursor.getCount() == 0){
            status = false;
            cursor.close();
        }
        else{
            status = true;
            cursor.close();
        }

        return status;
    }




    /**
     * True when at least one course row carries this institute_id; the id goes through
     * String.valueOf, so a null is compared as the text "null".
     */
    public boolean isInstituteIdInCourse(String institute_id){
        myDB = this.getReadableDatabase();
        boolean status = true;
        Cursor cursor = myDB.query("course", new String [] {"*"}, "institute_id=?", new String[] {String.valueOf(institute_id)}, null, null, null );

        if(cursor.getCount() == 0){
            status = false;
            cursor.close();
        }
        else{
            status = true;
            cursor.close();
        }

        return status;
    }
    /**
     * Sums qp_solved_count and viva_ans_count over the subjects of one product. An aggregate query
     * with no GROUP BY yields exactly one row, so the list holds a single map, keyed qp_count and
     * viva_count rather than by column name.
     */
    public ArrayList<HashMap<String, Integer>> getQpAndViaTotal(String product_id){
        ArrayList<HashMap<String, Integer>> qpViaList = new ArrayList<HashMap<String, Integer>>();
        myDB =  this.getWritableDatabase();
        // SUM converts the stored text to numbers: two subjects holding "3" and "4" give 7. When
        // no subject has this product_id, SUM returns NULL for both columns.
        Cursor cursor = myDB.query("subjects", new String[] {"SUM(qp_solved_count)", "SUM(viva_ans_count)"}, "product_id=?", new String[] {String.valueOf(product_id)}, null, null, null );
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            // Columns are read by position, 0 for the question paper sum and 1 for the viva sum,
            // matching the projection order.
            map.put("qp_count", cursor.getInt(0));
            map.put("viva_count", cursor.getInt(1));
            qpViaList.add(map);
            cursor.moveToNext();

        }
        cursor.close();
        return qpViaList;
    }

    /**
     * getNotifications
     * @return all notifications, newest first
     */
    public ArrayList<HashMap<String, String>> getNotifications(){

        // Reads every column of all notifications; notif_id is read with getString, so the integer
        // key comes back as its text.
        myDB = this.getReadableDatabase();
        // notif_time has text affinity, so this descending sort compares characters; for example
        // "2" is placed before "10".
        Cursor cursor = myDB.query("notifications", new String [] {"*"}, null,null, null, null, "notif_time DESC" );
        ArrayList<HashMap<String, String>> notificationList = new ArrayList<HashMap<String, String>>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("notif_id", cursor.getString(cursor.getColumnIndex("notif_id")));
            map.put("notif_title", cursor.getString(cursor.getColumnIndex("notif_title")));
            map.put("notif_content", cursor.getString(cursor.getColumnIndex("notif_content")));
            map.put("notif_unread", cursor.getString(cursor.getColumnIndex("notif_unread")));
            map.put("notif_time", cursor.getString(cursor.getColumnIndex("notif_time")));
            notificationList.add(map);
            cursor.moveToNext();
        }
        cursor.close();
        return notificationList;
    }

    /**
     * Marks a notification as read.
     * @param note_id id of the notification
     * @param count unused
     * @return always 121
     */
    public int updateNotificationCount(String note_id, String count){
        // Marks one notification read by id. The integer 0 is stored as the text "0" because of
        // the column's text affinity, which the notif_unread=1 test in isUnreadNotification does
        // not match.
        myDB = this.getWritableDatabase();

        LogUtils.LOGD("spl-test", "updateNotificationCount: "+ note_id);
        String que = "UPDATE notifications SET notif_unread = 0 WHERE notif_id= ?";
        LogUtils.LOGD("spl-test", "updateNotificationCount que: "+ que);
        // note_id is bound as an argument, not joined into the SQL; an id that matches no row
        // changes nothing, raises no error, and the same value is returned either way.
        myDB.execSQL(que, new Object[] {note_id});
        return 121;
    }

    /**
     * True when at least one notification is still unread. The stored value is the text "1";
     * SQLite applies the column's text affinity to the literal 1 before comparing, so such rows
     * match.
     */
    public boolean isUnreadNotification(){
        myDB = this.getWritableDatabase();
        // getCount makes the query run; the rows themselves are not read, only whether there is at
        // least one.
        Cursor cursor = myDB.query("notifications", new String[] {"*"}, "notif_unread=1", null, null, null, null );
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Flags a question paper so getQPList reports is_error as "1". The update changes every row
     * with this qp_id, since the table has no key, and does nothing when none matches. It runs on
     * the connection from getReadableDatabase, which is the writable database unless that could
     * not be opened.
     */
    public void setQuestionPaperHasError(String qp_id){
        myDB =  this.getReadableDatabase();
        ContentValues data=new ContentValues();
        data.put("is_error", "1");
        myDB.update("question_papers", data, "qp_id=?", new String[] {String.valueOf(qp_id)});

    }

    /**
     * Empty: on an existing file a higher DB_VERSION only updates the stored version number, so
     * tables keep their old columns and rows, and onCreate is not run again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
