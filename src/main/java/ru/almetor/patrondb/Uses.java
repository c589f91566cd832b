package ru.almetor.patrondb;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Application-wide constants and mutable settings shared by the templates and connection code.
 */
public class Uses {

    public static enum SERVER {
        MYSQL, POSTGRES
    }

    public final static String APP_PREFERENCES = "PatronDB";

    /**
     * Стандартный шаблон для преобразования сиквенса time stamp в строку
     */
    public final static DateFormat format_date_time_mysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Кавычка для имен таблиц и полей. В "родном" SQL такие кавычки не используют
     */
    public static String q = "`";
    /**
     * Файл для хранения списка соединений сиквенсов
     */
    public static String CNT_FILE = "connections_file";
    /**
     * Файл для хранения сохранённых запросов
     */
    public static String SQL_FILE = "sql_file";
    /**
     * Файл с ключами известных SSH-хостов
     */
    public static String KNOWN_HOSTS_FILE = "known_hosts";
    /**
     * Ограничение на фетчинг
     */
    public static int FETCH_LIMIT = 100;

    /**
     * Имена серверов для вывода в UI
     */
    public static HashMap<Uses.SERVER, String> SERVER_NAME = new HashMap<Uses.SERVER, String>() {{
        put(Uses.SERVER.MYSQL, "MySQL");
        put(Uses.SERVER.POSTGRES, "PostgreSQL");
    }};

    /**
     * Функция выдаст знак кавычки в зависимости от переданного типа данных. Символы и даты будут в кавычках, цифры --- нет.
     */
    public static String getQuote(String type) {
        // Case-insensitive prefix match. "VARCHAR(45)", "datetime" and "timestamp" get "'", while
        // "int(11)" gets "". type must not be null.
        return type.toLowerCase().startsWith("string") ||
                type.toLowerCase().startsWith("char") ||
                type.toLowerCase().startsWith("varchar") ||
                type.toLowerCase().startsWith("text") ||
                type.toLowerCase().startsWith("date") ||
                type.toLowerCase().startsWith("time") ||
                type.toLowerCase().startsWith("nvarchar") ? "'" : "";
    }
}
