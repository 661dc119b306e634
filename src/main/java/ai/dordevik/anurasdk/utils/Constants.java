package ai.dordevik.anurasdk.utils;

public class Constants {

    // launch anura broadcast need permission
    public static final String ANURA_BROADCAST_PERMISSION = "anura_broadcast_permission";
}
