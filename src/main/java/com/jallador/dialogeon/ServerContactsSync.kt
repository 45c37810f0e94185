package com.jallador.dialogeon

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background bridge между локальным [RecentContactsStore] и сервером [BackendApi].
 * Upsert и delete идут на отдельном single-thread executor. Наружу — три операции:
 *
 *  - [enqueueUpsert] — отправка контакта на сервер;
 *  - [enqueueDelete] — удаление контакта на сервере;
 *  - [syncDown]      — стягивание серверного snapshot-а в локалку.
 *
 * Во всех методах проверяем [UserIdentity.hasServerUserId] — если account не
 * связан с сервером, синхронизация молча ничего не делает. Ошибки сети / сервера
 * здесь только логируются через [Log.w], наружу не пробрасываются.
 *
 * Concurrency:
 *  - `io` (single-thread) сериализует upsert/delete в порядке поступления;
 *  - [pullInFlight] защищает `syncDown` от параллельного re-pull'а.
 */
object ServerContactsSync {

    private const val TAG = "ServerContactsSync"

    /**
     * One thread runs upsert and delete tasks in the order they arrive. Only the calls into
     * BackendApi are ordered here. Responses are handled wherever BackendApi invokes the callback.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set while a syncDown is running. It is cleared in the finally block, so an exception during
     * mapping or merging cannot block later pulls.
     */
    private val pullInFlight = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Отправка контакта на сервер. Ответ сервера применяется обратно к
     * [RecentContactsStore].
     */
    fun enqueueUpsert(context: Context, contact: RecentContactsStore.Contact) {
        // Only the application context is captured, so a queued task does not hold on to an
        // Activity.
        val appContext = context.applicationContext
        if (!UserIdentity.hasServerUserId(appContext)) return
        io.execute {
            try {
                BackendApi.upsertContact(appContext, contact, object : BackendApi.Callback<BackendApi.ContactSyncItem> {
                    override fun onResult(result: BackendApi.ContactSyncItem?, error: Throwable?) {
                        if (error != null) {
                            Log.w(TAG, "upsert failed for userId=${contact.userId}: ${error.message}")
                            return
                        }
                        if (result == null) return
                        // Применяем серверную версию контакта к локальной записи.
                        RecentContactsStore.refreshResolved(
                            context = appContext,
                            userId = result.contactUserId,
                            originalDisplayName = result.originalDisplayName ?: result.displayName,
                            publicNumber = result.publicNumber,
                            isExisting = result.isExisting,
                            lastInteractedAt = result.lastInteractedAt,
                            serverBacked = true,
                            syncServer = false,
                        )
                        // A null or blank custom name from the server clears the local rename by
                        // passing null. The local record then always matches the server's custom
                        // name.
                        result.customDisplayName?.takeIf { it.isNotBlank() }?.let {
                            RecentContactsStore.rename(appContext, result.contactUserId, it, syncServer = false)
                        } ?: run {
                            RecentContactsStore.rename(appContext, result.contactUserId, null, syncServer = false)
                        }
                        RecentContactsStore.markServerBacked(appContext, result.contactUserId, serverBacked = true, syncServer = false)
                    }
                })
            } catch (e: Throwable) {
                Log.w(TAG, "enqueueUpsert failed for userId=${contact.userId}", e)
            }
        }
    }

    /**
     * Отвязать контакт на сервере. Не блокирует UI.
     */
    fun enqueueDelete(context: Context, contactUserId: String) {
        val appContext = context.applicationContext
        if (!UserIdentity.hasServerUserId(appContext)) return
        io.execute {
            try {
                BackendApi.deleteContact(appContext, contactUserId, object : BackendApi.Callback<Boolean> {
                    override fun onResult(result: Boolean?, error: Throwable?) {
                        if (error != null) {
                            Log.w(TAG, "delete failed for userId=$contactUserId: ${error.message}")
                        }
                    }
                })
            } catch (e: Throwable) {
                Log.w(TAG, "enqueueDelete failed for userId=$contactUserId", e)
            }
        }
    }

    /**
     * Список контактов с сервера и [RecentContactsStore.mergeServerSnapshot].
     *
     * [onDone] получит `true`, если snapshot был получен и применён (даже пустой),
     * `false` — если синхронизация skipped (нет серверного UserId / уже идёт)
     * или упала на сетевой/серверной ошибке.
     */
    fun syncDown(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        if (!UserIdentity.hasServerUserId(appContext)) {
            deliver(onDone, false)
            return
        }
        // A second caller gets false at once and does not wait for the running pull to finish.
        if (!pullInFlight.compareAndSet(false, true)) {
            deliver(onDone, false)
            return
        }
        // This runs on the caller's thread, not on io. It is not queued behind pending upserts or
        // deletes, so the snapshot may not include them yet.
        BackendApi.listContacts(appContext, object : BackendApi.Callback<List<BackendApi.ContactSyncItem>> {
            override fun onResult(result: List<BackendApi.ContactSyncItem>?, error: Throwable?) {
                try {
                    if (result != null) {
                        val contacts = result.map { item ->
                            RecentContactsStore.Contact(
                                userId = item.contactUserId,
                                customDisplayName = item.customDisplayName,
                                originalDisplayName = item.originalDisplayName ?: item.displayName,
                                publicNumber = item.publicNumber,
                                lastInteractedAt = item.lastInteractedAt,
                                isExisting = item.isExisting,
                                serverBacked = true,
                            )
                        }
                        RecentContactsStore.mergeServerSnapshot(appContext, contacts)
                    } else if (error != null) {
                        Log.w(TAG, "syncDown failed", error)
                    }
                } finally {
                    pullInFlight.set(false)
                    // Success means a non-null result, so an empty list reports true. An error
                    // with no result reports false.
                    deliver(onDone, result != null)
                }
            }
        })
    }

    /**
     * The callback always runs on the main thread. It runs inline if we are already there, and is
     * posted otherwise.
     */
    private fun deliver(callback: ((Boolean) -> Unit)?, success: Boolean) {
        if (callback == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(success)
        } else {
            mainHandler.post { callback(success) }
        }
    }
}
