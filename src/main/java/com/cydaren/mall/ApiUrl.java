/*
 * Holds one static string, API_LIST, naming the API list endpoint.
 */
package com.cydaren.mall;

public class ApiUrl {
    public static String API_LIST = "https://www.mall.example/mobile/apilist.php";
}
