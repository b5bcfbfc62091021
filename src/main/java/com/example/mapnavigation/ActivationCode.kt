package com.example.mapnavigation

// Stand-in for the account-activation issuer behind the admin dialogs: no key exists here, so it
// always refuses and issues no code.

fun generateActivationCode(phone: String): String = "활성 코드를 발급할 수 없습니다."
