package com.selmenix.mycashflow.tasks;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostHttpSSL {

    OkHttpClient client = new OkHttpClient();

    //Manda el formulario por POST y devuelve el texto de la respuesta.
    //Con la propiedad del sistema "servidor" (por ejemplo http://127.0.0.1:8080) la consulta va a ese
    //servidor, con la ruta de la url.
    public String run(String url, RequestBody formBody) throws IOException {
        HttpUrl destino = HttpUrl.parse(url);
        String servidor = System.getProperty("servidor");
        if (servidor != null) {
            HttpUrl otro = HttpUrl.parse(servidor);
            destino = destino.newBuilder().scheme(otro.scheme()).host(otro.host()).port(otro.port()).build();
        }

        Request request = new Request.Builder().url(destino).post(formBody).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
