#!/usr/bin/env python3
"""Stand-in for Zephyr Scale Cloud's REST API v2, for this library's example and manual tries.

It serves only the calls the library makes, under /v2 on 127.0.0.1, from data held in memory
and loaded at start from a JSON file (see zephyr-data.json beside it). Cycles and executions
posted to it are kept, so later reads see them.

    python3 stubs/zephyr_server.py --port 8099 --token TOKEN --data stubs/zephyr-data.json
"""
import argparse
import json
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit


class Store:
    def __init__(self, data):
        self.projects = data["projects"]
        self.statuses = data.get("statuses", [])
        self.priorities = data.get("priorities", [])
        self.environments = data.get("environments", [])
        self.folders = data.get("folders", [])
        self.cases = data.get("testcases", [])
        self.cycles = data.get("testcycles", [])
        self.plans = data.get("testplans", [])
        self.executions = []
        for execution in data.get("testexecutions", []):
            self.add_execution(execution)

    def project(self, key):
        return next((p for p in self.projects if p["key"] == key), None)

    def project_by_id(self, project_id):
        return next(p for p in self.projects if p["id"] == project_id)

    def case(self, key):
        return next((c for c in self.cases if c["key"] == key), None)

    def cycle(self, id_or_key):
        return next((c for c in self.cycles if c["key"] == id_or_key or str(c["id"]) == id_or_key), None)

    def named(self, items, project_key, name, kind=None):
        project = self.project(project_key)
        return next((i for i in items if project and i["projectId"] == project["id"] and i["name"] == name
                     and (kind is None or i.get("type") == kind)), None)

    def add_execution(self, execution):
        """Links an execution given by names to the case, cycle, status and environment it names."""
        case, cycle = self.case(execution["testCaseKey"]), self.cycle(execution["testCycleKey"])
        if case is None:
            raise LookupError(f"Test case {execution['testCaseKey']} was not found")
        if cycle is None:
            raise LookupError(f"Test cycle {execution['testCycleKey']} was not found")
        project_key = self.project_by_id(case["projectId"])["key"]
        status = self.named(self.statuses, project_key, execution["statusName"], "TEST_EXECUTION")
        if status is None:
            raise ValueError(f"Status {execution['statusName']} is not an execution status of {project_key}")
        environment = self.named(self.environments, project_key, execution.get("environmentName"))
        number = len(self.executions) + 1
        self.executions.append({
            "id": number, "key": f"{project_key}-E{number}", "projectId": case["projectId"],
            "caseKey": case["key"], "cycleId": cycle["id"], "statusId": status["id"],
            "environmentId": environment and environment["id"], "actualEndDate": execution.get("actualEndDate"),
            "executionTime": execution.get("executionTime"), "comment": execution.get("comment"),
        })
        return self.executions[-1]

    def add_cycle(self, body):
        project = self.project(body.get("projectKey"))
        if project is None:
            raise LookupError(f"Project {body.get('projectKey')} was not found")
        number = sum(1 for c in self.cycles if c["projectId"] == project["id"]) + 1
        cycle = {"id": max((c["id"] for c in self.cycles), default=0) + 1, "key": f"{project['key']}-R{number}",
                 "projectId": project["id"], "name": body["name"], "description": body.get("description"),
                 "plannedStartDate": body.get("plannedStartDate"), "folderId": body.get("folderId")}
        self.cycles.append(cycle)
        return cycle


class Handler(BaseHTTPRequestHandler):
    store = None
    token = None

    def do_GET(self):
        self.serve(self.get)

    def do_POST(self):
        self.serve(self.post)

    def serve(self, action):
        if self.headers.get("Authorization") != f"Bearer {self.token}":
            return self.answer(401, {"message": "Missing or invalid bearer token"})
        url = urlsplit(self.path)
        if not url.path.startswith("/v2/"):
            return self.answer(404, {"message": f"No resource at {url.path}"})
        path = [unquote(part) for part in url.path[len("/v2/"):].split("/")]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            status, body = action(path, query)
        except LookupError as error:
            status, body = 404, {"message": str(error)}
        except ValueError as error:
            status, body = 400, {"message": str(error)}
        self.answer(status, body)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def base(self):
        return f"http://{self.headers.get('Host')}/v2"

    def page(self, items, query):
        start, size = int(query.get("startAt", 0)), int(query.get("maxResults", 50))
        values = items[start:start + size]
        return 200, {"values": values, "startAt": start, "maxResults": size, "total": len(items),
                     "isLast": start + len(values) >= len(items)}

    def in_project(self, items, query):
        if "projectKey" not in query:
            return items
        project = self.store.project(query["projectKey"])
        if project is None:
            raise LookupError(f"Project {query['projectKey']} was not found")
        return [i for i in items if i["projectId"] == project["id"]]

    def case_json(self, case):
        ref = lambda value: None if value is None else {"id": value}
        return {"id": case["id"], "key": case["key"], "name": case["name"], "project": {"id": case["projectId"]},
                "objective": case.get("objective"), "precondition": case.get("precondition"),
                "folder": ref(case.get("folderId")), "labels": case.get("labels", []),
                "status": ref(case.get("statusId")), "priority": ref(case.get("priorityId")),
                "owner": case.get("ownerAccountId") and {"accountId": case["ownerAccountId"]}}

    def cycle_json(self, cycle):
        return {"id": cycle["id"], "key": cycle["key"], "name": cycle["name"], "project": {"id": cycle["projectId"]},
                "plannedStartDate": cycle.get("plannedStartDate")}

    def execution_json(self, e):
        return {"id": e["id"], "key": e["key"], "project": {"id": e["projectId"]},
                "testCase": {"self": f"{self.base()}/testcases/{e['caseKey']}/versions/1"},
                "testExecutionStatus": {"id": e["statusId"]}, "testCycle": {"id": e["cycleId"]},
                "environment": e["environmentId"] and {"id": e["environmentId"]},
                "actualEndDate": e["actualEndDate"], "executionTime": e["executionTime"], "comment": e["comment"]}

    def get(self, path, query):
        store, resource = self.store, path[0]
        if resource == "projects" and len(path) == 1:
            return self.page(store.projects, query)
        if resource in ("statuses", "priorities", "environments") and len(path) == 1:
            items = self.in_project(getattr(store, resource), query)
            if "statusType" in query:
                items = [s for s in items if s["type"] == query["statusType"]]
            return self.page([{k: v for k, v in i.items() if k not in ("projectId", "type")} for i in items], query)
        if resource == "folders":
            folder_json = lambda f: {"id": f["id"], "name": f["name"], "parentId": f.get("parentId"),
                                     "folderType": f["type"], "project": {"id": f["projectId"]}}
            if len(path) == 2:
                folder = next((f for f in store.folders if str(f["id"]) == path[1]), None)
                if folder is None:
                    raise LookupError(f"Folder {path[1]} was not found")
                return 200, folder_json(folder)
            items = [f for f in self.in_project(store.folders, query)
                     if query.get("folderType", f["type"]) == f["type"]]
            return self.page([folder_json(f) for f in items], query)
        if resource == "testcases":
            if len(path) == 1:
                items = [c for c in self.in_project(store.cases, query)
                         if "folderId" not in query or str(c.get("folderId")) == query["folderId"]]
                return self.page([self.case_json(c) for c in items], query)
            case = store.case(path[1])
            if case is None:
                raise LookupError(f"Test case {path[1]} was not found")
            if len(path) == 2:
                return 200, self.case_json(case)
            if path[2] == "teststeps":
                return self.page(case.get("steps", []), query)
            if path[2] == "testscript":
                if "script" not in case:
                    raise LookupError(f"Test case {path[1]} has no test script")
                return 200, {"type": "plain", "text": case["script"]}
        if resource == "testplans" and len(path) == 2:
            plan = next((p for p in store.plans if p["key"] == path[1]), None)
            if plan is None:
                raise LookupError(f"Test plan {path[1]} was not found")
            cycles = [store.cycle(key) for key in plan.get("cycleKeys", [])]
            return 200, {"id": plan["id"], "key": plan["key"], "name": plan["name"],
                         "links": {"testCycles": [{"id": n + 1, "testCycleId": c["id"]}
                                                  for n, c in enumerate(cycles) if c]}}
        if resource == "testcycles":
            if len(path) == 2:
                cycle = store.cycle(path[1])
                if cycle is None:
                    raise LookupError(f"Test cycle {path[1]} was not found")
                return 200, self.cycle_json(cycle)
            return self.page([self.cycle_json(c) for c in self.in_project(store.cycles, query)], query)
        if resource == "testexecutions" and len(path) == 1:
            items = self.in_project(store.executions, query)
            if "testCase" in query:
                items = [e for e in items if e["caseKey"] == query["testCase"]]
            if "testCycle" in query:
                cycle = store.cycle(query["testCycle"])
                items = [e for e in items if cycle and e["cycleId"] == cycle["id"]]
            if query.get("onlyLastExecutions") == "true":
                last = {(e["caseKey"], e["cycleId"]): e for e in items}
                items = [e for e in items if last[(e["caseKey"], e["cycleId"])] is e]
            return self.page([self.execution_json(e) for e in items], query)
        raise LookupError(f"No resource at /v2/{'/'.join(path)}")

    def post(self, path, query):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if path == ["testcycles"]:
            cycle = self.store.add_cycle(body)
        elif path == ["testexecutions"]:
            cycle = self.store.add_execution(body)
        else:
            raise LookupError(f"No resource at /v2/{'/'.join(path)}")
        return 201, {"id": cycle["id"], "key": cycle["key"], "self": f"{self.base()}/{path[0]}/{cycle['id']}"}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--token", required=True)
    parser.add_argument("--data", required=True)
    args = parser.parse_args()
    with open(args.data) as data:
        Handler.store = Store(json.load(data))
    Handler.token = args.token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Zephyr Scale stand-in on http://127.0.0.1:{args.port}/v2", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
